/*
 * Builds, in one constructor, the object graph behind an ad renderer. It reads shared sources from
 * an AppDependencies value, wraps them in many small factory objects, and stores the ones that
 * other code needs in final fields. Data flows one way through the constructor: each factory gets
 * references to factories built earlier, and Java forbids reading a blank final field before it is
 * assigned, so the statement order is forced. String-keyed and SignalKind-keyed maps and
 * ProviderSets gather groups of factories. The three overriding getters return the renderer from
 * rendererRoot, the host services on the bridge, and the session config from the context.
 */
package unnamed;

import java.util.LinkedHashMap;

/**
 * Holds one field per shared factory so that the same instance can be handed to several consumers.
 * Most fields are read only inside the constructor; rendererRoot, hostBridge and appContext also
 * back the three getters.
 */
public final class AdComponent extends BaseAdComponent {
    /**
     * Set by a field initializer, which runs before the constructor body, so it already refers to
     * this instance when the body starts.
     */
    public final AdComponent selfReference = this;

    /**
     * Supplies almost every external dependency. The constructor reads several of its fields more
     * than once into separate locals, for example contextProvider, backgroundExecutor,
     * dispatcherProvider and rootProvider.
     */
    public final AppDependencies appConfig;

    /**
     * Used at call time by getSessionConfig. It is also passed to AdContextFactory,
     * ContextProviderFactory, AdContextSnapshotFactory and to three AdContextBoundFactory
     * instances built with 0, 1 and 2.
     */
    public final AdContext appContext;

    /**
     * Passed to many HostBoundFactory instances, each with its own int argument, and to
     * gatewayProvider. getHostServices reads its hostServices field.
     */
    public final HostBridge hostBridge;

    /**
     * The only AdContextFactory in the component. Every later local named contextWrapper2 through
     * contextWrapper12 holds this same reference.
     */
    public final AdContextFactory contextWrapper;

    /**
     * One of three WrapperBoundFactory instances over contextWrapper, built with 1.
     * secondaryProvider uses 0, and the cached fallbackProvider uses 2.
     */
    public final WrapperBoundFactory primaryProvider;

    public final SharedProvider rendererProvider;

    /**
     * Feeds signalProvider, adProvider, linkProvider, defaultPair and consentShared, so it is
     * assigned near the top.
     */
    public final SharedProvider fallbackProvider;

    public final SharedProvider signalProvider;

    public final RequestFactory requestFactory;

    public final CacheFactory cacheFactory;

    public final WrapperBoundFactory secondaryProvider;

    public final SharedProvider defaultProviderA;

    public final SharedProvider networkProvider;

    public final SharedProvider signalsProvider;

    public final SharedProvider rendererMapProvider;

    public final SharedProvider rendererMapHandler;

    public final SharedProvider viewerPipeline;

    /**
     * A ProviderSet rather than a SharedProvider. It holds the single PipelineStageFactory entry
     * and is reached only through fallbackState inside rendererChain.
     */
    public final ProviderSet pipelineDescriptor;

    public final SharedProvider tokenProvider;

    public final SharedProvider rendererChain;

    public final SharedProvider settingsProvider;

    public final SingleProviderFactory settingsSource;

    public final SharedProvider measurementProvider;

    public final EnvironmentFactory lazyProviderEnv;

    public final SharedProvider gateProvider;

    public final SharedProvider dispatchProvider;

    public final SwitchingProviderFactory appMeasurementNpaSetter;

    public final SwitchingProviderFactory inspectorDataSetter;

    /**
     * Holds two of the eleven command names given to CommandHandler; the other nine live in the
     * map built with ProviderMapBuilder.
     */
    public final ProviderMap setterMap;

    public final SharedProvider adapterProvider;

    public final SwitchingProviderFactory cookieSetter;

    public final SwitchingProviderFactory renderInBrowserSetter;

    public final SharedProvider contentUrlOptOut;

    public final SwitchingProviderFactory verticalOptOut;

    public final SwitchingProviderFactory consentConfigSetter;

    public final SwitchingProviderFactory inspectorGestureSetter;

    public final SwitchingProviderFactory testModeSetter;

    public final ProviderSource privacyApiConsent;

    public final TopicsEnvironmentFactory environmentProvider;

    public final SwitchingProviderFactory topicsApiSetter;

    public final CommandHandler commandHandler;

    public final StateHolder stateHolder;

    public final SharedProvider adProvider;

    public final SharedProvider adService;

    public final SingleBindingFactory eventSource;

    /**
     * Wraps the executorSource constructor argument. Both loaderProvider and networkSupplier read
     * it, so it must be assigned before either.
     */
    public final InstanceProvider executorProvider;

    public final SharedProvider loaderProvider;

    public final SharedProvider loaderCache;

    public final SharedProvider scheduledProvider;

    public final SharedProvider taskSupplier;

    public final SharedProvider taskChain;

    public final SwitchingProviderFactory routeSetter;

    public final HostBoundFactory timeSource;

    public final SharedProvider linkProvider;

    public final SingleBindingFactory linkSource;

    public final BridgeFactory bridgeFactory;

    public final SharedProvider bridgeProvider;

    public final SharedProvider bridgeCombiner;

    public final SingleProviderFactory fetchProvider;

    /**
     * The source for six SwitchingProviderFactory instances, built with 14 through 19, and for
     * sessionHolder and sessionFactory.
     */
    public final SharedProvider contextChain;

    public final SessionHolder sessionHolder;

    public final WideProviderFactory sessionFactory;

    public final ConsentProviderFactory consentFactory;

    public final PairProviderFactory consentProvider;

    public final PairProviderFactory consentMapper;

    public final TripleProviderFactory dataCollector;

    public final SingleProviderFactory headerProvider;

    public final SingleProviderFactory bodyProvider;

    public final IndexedBindingFactory registry;

    public final SingleProviderFactory cryptoProvider;

    public final TripleProviderFactory cacheLookup;

    public final SingleProviderFactory networkSupplier;

    public final TripleProviderFactory readerProvider;

    public final SingleProviderFactory writerProvider;

    public final SingleBindingFactory fetchHelper;

    public final TripleProviderFactory bundleProvider;

    public final SourceBoundFactory resolverA;

    public final ConstantFactory clockProvider;

    public final PairProviderFactory clockSource;

    public final ConstantFactory timerProvider;

    public final SingleProviderFactory mapBridge;

    public final SingleProviderFactory idProvider;

    /**
     * Cached SingleProviderFactory over versionProvider. It is shared by batchProvider and
     * statePair, so both receive one cached wrapper instead of two separate ones.
     */
    public final SharedProvider stateProvider;

    public final WideProviderFactory batchProvider;

    public final SourceBoundFactory localResolver;

    public final InstanceIndexedFactory keyStore;

    /**
     * Pairs hostBridge with set6. Its only reader is RenderingCoordinatorFactory, through the
     * local gatewayLocal.
     */
    public final SharedProvider gatewayProvider;

    public final SharedProvider listenerProvider;

    public final SharedProvider adapterChain;

    public final SharedProvider chainProvider;

    /**
     * Root of the renderer graph and the only field read by getAdRenderer. It is assigned after
     * every one of its twelve inputs.
     */
    public final SharedProvider rendererRoot;

    public final SingleProviderFactory versionSupplier;

    public final FlagFactory flagHolder;

    public final SwitchingProviderFactory configSetter;

    public final SwitchingProviderFactory upgradeSetter;

    public final HostBoundFactory countSource;

    public final SingleBindingFactory pendingProvider;

    public final AdContextSnapshotFactory contextSnapshotFactory;

    public final SwitchingProviderFactory settingSetter;

    public final SharedProvider apiProvider;

    public final SingleProviderFactory nameProvider;

    public final HostBoundFactory numberSource;

    public final HostBoundFactory numberSourceTwo;

    public final SwitchingProviderFactory dispatchSetter;

    public final SharedProvider callbackProvider;

    public final SingleProviderFactory labelProvider;

    public final HostBoundFactory idSource;

    public final FlagFactory flagHolderTwo;

    public final FlagFactory flagHolderThree;

    public final HostBoundFactory hostValueSource;

    public final SharedProvider eventProvider;

    public final SharedProvider eventPublisher;

    public final SharedProvider batchSupplier;

    public final SharedProvider pendingChain;

    public final SingleProviderFactory valueProvider;

    public final HostBoundFactory valueSource;

    public final FlagFactory flagHolderFour;

    public final SharedProvider readerChain;

    public final SharedProvider parserProvider;

    public final HostBoundFactory originSource;

    /**
     * The only field built with no arguments, so it does not depend on anything else in the graph.
     */
    public final FuseHolder fuseHolder;

    public final HostBoundFactory indexSource;

    public final SharedProvider tagProvider;

    public final FlagFactory limitHolder;

    public final FlagFactory limitHolderTwo;

    /**
     * The six parameters are the only inputs. appConfig, hostBridge and appContext become fields,
     * sourceProvider feeds adService only, executorSource becomes executorProvider, and
     * keyStoreSource backs keyStore. The constructor checks none of them before storing or
     * wrapping it.
     */
    public AdComponent(AppDependencies appConfig, HostBridge hostBridge, AdContext appContext, RequestSource sourceProvider, ExecutorConfig executorSource, KeyConfig keyStoreSource) {
        this.appConfig = appConfig;
        this.appContext = appContext;
        this.hostBridge = hostBridge;

        // Created before anything that takes it. Reading this.contextWrapper any earlier would not
        // compile, because a blank final field must be definitely assigned before its value is
        // accessed.
        this.contextWrapper = new AdContextFactory(appContext);

        this.primaryProvider = new WrapperBoundFactory(this.contextWrapper, 1);

        SharedProvider rootSource = appConfig.rootProvider;
        this.rendererProvider = SharedProvider.cached(new SourceBoundFactory(rootSource, 7));

        this.fallbackProvider = SharedProvider.cached(new WrapperBoundFactory(this.contextWrapper, 2));

        SharedProvider providerSource = appConfig.sharedProvider;
        RuntimeInfo runtimeSource = appConfig.runtimeInfo;

        WrapperBoundFactory primaryRef = this.primaryProvider;
        // Combines the shared provider, runtime info, the context wrapper, fallbackProvider and
        // primaryProvider. That is why fallbackProvider is assigned on the line above rather than
        // later.
        this.signalProvider = SharedProvider.cached(new MultiProviderFactory(providerSource, runtimeSource, this.contextWrapper, this.fallbackProvider, primaryRef));

        InstanceProvider instanceSource = appConfig.clockInstance;

        AppContextProvider appContextSource = appConfig.contextProvider;

        AdContextFactory contextLocal = this.contextWrapper;

        ExecutorSupplier executorLocal = appConfig.backgroundExecutor;

        // Needs rendererProvider and signalProvider, so both are built first. The resulting
        // RequestFactory is the first argument of AdRendererFactory at the end of the constructor.
        this.requestFactory = new RequestFactory(instanceSource, appContextSource, executorLocal, contextLocal, primaryRef, this.rendererProvider, this.signalProvider);

        this.cacheFactory = new CacheFactory(appContextSource);

        this.secondaryProvider = new WrapperBoundFactory(contextLocal, 0);

        this.defaultProviderA = SharedProvider.cached(DefaultFactory.INSTANCE);

        // Depends on cacheFactory, secondaryProvider and defaultProviderA, created just above. It
        // is reused by networkWrapper, loaderProvider and firstPartySource.
        this.networkProvider = SharedProvider.cached(new MultiProviderFactory(appContextSource, this.cacheFactory, executorLocal, this.secondaryProvider, this.defaultProviderA));

        this.signalsProvider = SharedProvider.cached(SignalsFactory.INSTANCE);

        this.rendererMapProvider = SharedProvider.cached(RendererSignalsFactory.INSTANCE);

        int defaultCapacity = ProviderMap.DEFAULT_CAPACITY;
        // The argument 2 matches the two puts below. LinkedHashMap iterates in insertion order, so
        // SIGNALS comes before RENDERER. Putting an existing key again would replace its value
        // rather than add an entry.
        LinkedHashMap providerMap = MapUtils.newLinkedHashMap(2);

        SharedProvider signalsLocal = this.signalsProvider;
        // Each value goes through Checks.checkNotNull with the label "provider" before it enters
        // the map. The setter map below repeats this pattern.
        Checks.checkNotNull(signalsLocal, "provider");
        providerMap.put(SignalKind.SIGNALS, signalsLocal);

        SharedProvider rendererMapLocal = this.rendererMapProvider;
        Checks.checkNotNull(rendererMapLocal, "provider");
        providerMap.put(SignalKind.RENDERER, rendererMapLocal);

        ProviderMap providerMapHolder = new ProviderMap(providerMap);

        BindingPairFactory networkWrapper = new BindingPairFactory(this.networkProvider, providerMapHolder, 12);
        // networkProvider and the SignalKind map are paired by BindingPairFactory with 12, then
        // wrapped by IndexedBindingFactory with 11 and cached. The result joins set2 as a
        // collection entry.
        this.rendererMapHandler = SharedProvider.cached(new IndexedBindingFactory(11, networkWrapper));

        // The two builder arguments equal the counts of addProvider and addCollectionProvider
        // calls that follow. Every builder in this constructor follows that rule; builder5, for
        // example, declares 37 and 1 and then receives 37 addProvider calls and one
        // addCollectionProvider call. Keep the numbers in step when entries change.
        ProviderSetBuilder builder1 = ProviderSet.builder(2, 0);
        builder1.addProvider(PrimaryViewerFactory.INSTANCE);
        builder1.addProvider(SecondaryViewerFactory.INSTANCE);
        ProviderSet set1 = builder1.build();

        SharedProvider configSource = appConfig.configProvider;

        // Takes signalProvider, the two-viewer set1 and appConfig.configProvider. configProvider
        // is read once into configSource, and the same local is reused later by adService,
        // contextChain and consentProvider.
        this.viewerPipeline = SharedProvider.cached(new ViewerPipelineFactory(this.signalProvider, set1, configSource));

        ProviderSetBuilder builder2 = ProviderSet.builder(1, 0);
        builder2.addProvider(PipelineStageFactory.INSTANCE);
        this.pipelineDescriptor = builder2.build();

        this.tokenProvider = SharedProvider.cached(new SingleProviderFactory(this.defaultProviderA, 10));

        SharedProvider fallbackState = SharedProvider.cached(new PairProviderFactory(this.pipelineDescriptor, this.tokenProvider, 13));
        // Chains viewerPipeline ahead of fallbackState, which is a cached pair of
        // pipelineDescriptor and tokenProvider. The cast to ProviderSource fixes the static type
        // that Java uses to choose the constructor overload.
        this.rendererChain = SharedProvider.cached(new ChainedProviderFactory((ProviderSource) this.viewerPipeline, fallbackState, 12));

        SharedProvider settingsStoreSource = appConfig.settingsStore;

        // Pairs settingsStore with clockInstance. Nine later factories are built over it with
        // different ints: 0 to 6 for the SingleProviderFactory instances, and 28 and 29 for the
        // switching setters.
        this.settingsProvider = SharedProvider.cached(new PairProviderFactory(settingsStoreSource, instanceSource, 7));

        this.settingsSource = new SingleProviderFactory(this.settingsProvider, 6);

        this.measurementProvider = SharedProvider.cached(MeasurementFactory.INSTANCE);

        SingleProviderFactory appContextWrapper = new SingleProviderFactory(appContextSource, 15);

        SharedProvider storageSource = appConfig.storageProvider;
        this.lazyProviderEnv = new EnvironmentFactory(appContextWrapper, storageSource);

        FlagsProvider flagsSource = appConfig.flagsProvider;
        BindingPairFactory envWrapper = new BindingPairFactory(this.lazyProviderEnv, flagsSource, 20);

        BindingPairFactory measurementWrapper = new BindingPairFactory(this.measurementProvider, envWrapper, 21);
        // Nested pairing: lazyProviderEnv with flags (20), then measurementProvider with that pair
        // (21), then an IndexedBindingFactory with 14. lazyProviderEnv is kept as a field because
        // measurementMulti reuses it later.
        this.gateProvider = SharedProvider.cached(new IndexedBindingFactory(14, measurementWrapper));

        ProviderSetBuilder builder3 = ProviderSet.builder(2, 2);
        builder3.addCollectionProvider(this.rendererMapHandler);
        builder3.addProvider(this.rendererChain);
        builder3.addCollectionProvider(this.settingsSource);
        builder3.addProvider(this.gateProvider);
        // set2 holds rendererMapHandler and settingsSource as collection entries, and
        // rendererChain and gateProvider as single entries. All four must already exist here.
        ProviderSet set2 = builder3.build();

        SetBoundFactory dispatchSet = new SetBoundFactory(set2, 22);

        SharedProvider dispatcherSource = appConfig.dispatcherProvider;
        // Pairs the app dispatcher with set2. dispatchProvider then feeds bridgeCombiner, the
        // request pipeline, the renderers, dispatchBinding and AdRendererFactory, so it must
        // precede all of them.
        this.dispatchProvider = SharedProvider.cached(new BindingPairFactory(dispatcherSource, dispatchSet, 25));

        MeasurementSettings measurementSource = appConfig.measurementSettings;
        // This setter and inspectorDataSetter below are fields because setterMap reads them back
        // through locals; both use the SwitchingProviderFactory class with distinct ints (8 and
        // 5).
        this.appMeasurementNpaSetter = new SwitchingProviderFactory(measurementSource, 8);

        SharedProvider inspectorSource = appConfig.inspectorProvider;
        this.inspectorDataSetter = new SwitchingProviderFactory(inspectorSource, 5);

        LinkedHashMap setterEntries = MapUtils.newLinkedHashMap(2);

        SwitchingProviderFactory appMeasurementLocal = this.appMeasurementNpaSetter;
        Checks.checkNotNull(appMeasurementLocal, "provider");
        setterEntries.put("setAppMeasurementNPA", appMeasurementLocal);

        SwitchingProviderFactory inspectorLocal = this.inspectorDataSetter;
        Checks.checkNotNull(inspectorLocal, "provider");
        setterEntries.put("setInspectorServerData", inspectorLocal);

        this.setterMap = new ProviderMap(setterEntries);

        // The same ContextProviderFactory class later builds adProvider over fallbackProvider with
        // 0. These are two separate cached instances.
        this.adapterProvider = SharedProvider.cached(new ContextProviderFactory(appContext, appContextSource, 1));

        this.cookieSetter = new SwitchingProviderFactory(this.adapterProvider, 9);

        SharedProvider browserSource = appConfig.browserSettings;
        this.renderInBrowserSetter = new SwitchingProviderFactory(browserSource, 7);

        // Unlike verticalOptOut, which uses the same flagsSource with 2, this entry is cached.
        // Both go into the command map under different keys.
        this.contentUrlOptOut = SharedProvider.cached(new SwitchingProviderFactory(flagsSource, 1));
        this.verticalOptOut = new SwitchingProviderFactory(flagsSource, 2);

        this.consentConfigSetter = new SwitchingProviderFactory(appContextSource, 6);

        this.inspectorGestureSetter = new SwitchingProviderFactory(inspectorSource, 3);

        this.testModeSetter = new SwitchingProviderFactory(inspectorSource, 10);

        // Unlike the other command entries, this is a ConstantProviders value over Checks.DEFAULT
        // rather than a factory built from a source.
        this.privacyApiConsent = ConstantProviders.of(Checks.DEFAULT);

        this.environmentProvider = new TopicsEnvironmentFactory(appContextSource);
        // environmentProvider is kept as a field because environmentFlagged, in set4, also takes
        // it.
        this.topicsApiSetter = new SwitchingProviderFactory(this.environmentProvider, 4);

        // The argument 9 matches the nine puts. Together with the two keys in setterMap, these
        // strings are the command names handed to CommandHandler.
        ProviderMapBuilder entryBuilder = new ProviderMapBuilder(9);
        entryBuilder.put("setCookie", this.cookieSetter);
        entryBuilder.put("setRenderInBrowser", this.renderInBrowserSetter);
        entryBuilder.put("contentUrlOptedOutSetting", this.contentUrlOptOut);
        entryBuilder.put("contentVerticalOptedOutSetting", this.verticalOptOut);
        entryBuilder.put("setAppMeasurementConsentConfig", this.consentConfigSetter);
        entryBuilder.put("setInspectorGesture", this.inspectorGestureSetter);
        entryBuilder.put("setTestMode", this.testModeSetter);
        entryBuilder.put("setPrivacyPreservingApiConsent", this.privacyApiConsent);
        entryBuilder.put("invokeGetTopicsApiWithRecordObservation", this.topicsApiSetter);
        ProviderMap commandMap = entryBuilder.build();

        this.commandHandler = new CommandHandler(this.setterMap, commandMap);

        SharedProvider stateStoreSource = appConfig.stateSource;
        SharedProvider preferencesSource = appConfig.preferencesProvider;
        SharedProvider loggerSource = appConfig.loggerProvider;
        SharedProvider timeProviderSource = appConfig.timeProvider;
        // Built from four appConfig sources. Its only consumer in this constructor is adService.
        this.stateHolder = new StateHolder(stateStoreSource, preferencesSource, loggerSource, timeProviderSource);

        SharedProvider fallbackLocal = this.fallbackProvider;
        this.adProvider = SharedProvider.cached(new ContextProviderFactory(appContext, fallbackLocal, 0));

        SharedProvider serviceSource = appConfig.serviceProvider;
        // This is the only use of the sourceProvider constructor argument. adService later reaches
        // adapterChain, recursiveRenderer, rendererSelection and renderingCoordinator.
        this.adService = SharedProvider.cached(new MultiProviderFactory(sourceProvider, configSource, this.stateHolder, this.adProvider, serviceSource));

        // runtimeAlias, consentAlias, appContextLocal and the other copy locals hold the same
        // references as their sources. They add no wrapping.
        RuntimeInfo runtimeAlias = runtimeSource;

        // A cached pair of appContextSource and runtime info. It is shared by eventSource here and
        // by sessionFactory later.
        SharedProvider sessionSource = SharedProvider.cached(new PairProviderFactory(appContextSource, runtimeAlias, 21));
        this.eventSource = new SingleBindingFactory(sessionSource, 24);

        this.executorProvider = InstanceProvider.of(executorSource);

        // Binds networkProvider to executorProvider. Five SwitchingProviderFactory instances are
        // built over it with 23 through 27, and loaderCache wraps it with 17.
        this.loaderProvider = SharedProvider.cached(new InstanceBoundFactory(this.networkProvider, this.executorProvider, 0));

        this.loaderCache = SharedProvider.cached(new SingleBindingFactory(this.loaderProvider, 17));

        SharedProvider signalLocal = this.signalProvider;
        this.scheduledProvider = SharedProvider.cached(new PairProviderFactory(signalLocal, providerSource, 4));

        this.taskSupplier = SharedProvider.cached(new TripleProviderFactory(this.tokenProvider, timeProviderSource, runtimeAlias, 3));

        // scheduledProvider and taskSupplier are also combined twice more, by PairProviderFactory
        // with 5 (scheduledPair) and 6 (pendingChain). Those are separate instances from this
        // chain.
        this.taskChain = SharedProvider.cached(new ChainedProviderFactory((ProviderSource) this.scheduledProvider, this.taskSupplier, 11));

        this.routeSetter = new SwitchingProviderFactory(this.settingsProvider, 29);

        this.timeSource = new HostBoundFactory(hostBridge, 2);

        AdContextFactory contextWrapper2 = this.contextWrapper;

        // Takes inspectorProvider, the context wrapper and fallbackProvider. linkSource (20) and
        // later linkSingle (8) wrap it separately for set6 and set8.
        this.linkProvider = SharedProvider.cached(new LinkProviderFactory(inspectorSource, contextWrapper2, fallbackLocal));
        this.linkSource = new SingleBindingFactory(this.linkProvider, 20);

        SharedProvider adapterLocal = this.adapterProvider;

        this.bridgeFactory = new BridgeFactory(adapterLocal);
        // bridgeFactory is used both on its own and inside bridgeProvider. cacheLookup and
        // requestPipeline receive both objects.
        this.bridgeProvider = SharedProvider.cached(new BindingPairFactory(adapterLocal, this.bridgeFactory, 15));

        this.bridgeCombiner = SharedProvider.cached(new PairProviderFactory(this.dispatchProvider, adapterLocal, 9));

        this.fetchProvider = new SingleProviderFactory(dispatcherSource, 23);

        SharedProvider contextSource = SharedProvider.cached(new TripleProviderFactory(configSource, runtimeAlias, contextWrapper2, 1));
        // configSource is chained ahead of a cached triple built from that same configSource,
        // runtime info and the context wrapper.
        this.contextChain = SharedProvider.cached(new ChainedProviderFactory((ProviderSource) configSource, contextSource, 1));

        this.sessionHolder = new SessionHolder(this.contextChain);

        SharedProvider sessionStoreSource = appConfig.sessionStore;
        SharedProvider appInfoSource = appConfig.appInfoProvider;
        AdContextFactory contextWrapper3 = contextWrapper2;

        // An eight-input factory that needs sessionHolder and contextChain, so both are assigned
        // in the two statements before it.
        this.sessionFactory = new WideProviderFactory(appContextSource, this.sessionHolder, sessionStoreSource, this.contextChain, sessionSource, contextWrapper3, signalLocal, appInfoSource);

        SharedProvider consentLocal = appConfig.consentStore;
        SharedProvider identityLocal = appConfig.identityProvider;
        SharedProvider consentAlias = consentLocal;
        AppContextProvider appContextLocal = appContextSource;
        SharedProvider identityAlias = identityLocal;

        this.consentFactory = new ConsentProviderFactory(consentAlias, contextWrapper3, appContextLocal, identityAlias, 1);

        this.consentProvider = new PairProviderFactory(configSource, contextWrapper3, 15);

        ProviderSetBuilder builder4 = ProviderSet.builder(1, 0);
        builder4.addProvider(this.primaryProvider);
        ProviderSet set3 = builder4.build();
        // set3 contains only primaryProvider. consentMapper and bodyProvider both receive this
        // same set3.
        this.consentMapper = new PairProviderFactory(appContextLocal, set3, 17);

        SharedProvider versionSource = appConfig.versionProvider;
        SharedProvider deviceInfoSource = appConfig.deviceInfoProvider;
        SharedProvider cacheStoreSource = appConfig.cacheStore;
        this.dataCollector = new TripleProviderFactory(versionSource, deviceInfoSource, cacheStoreSource, 4);

        SharedProvider adapterLocal2 = this.adapterProvider;
        this.headerProvider = new SingleProviderFactory(adapterLocal2, 25);

        this.bodyProvider = new SingleProviderFactory(set3, 20);

        AdContextBoundFactory contextBoundFirst = new AdContextBoundFactory(appContext, 0);
        this.registry = new IndexedBindingFactory(15, contextBoundFirst);

        this.cryptoProvider = new SingleProviderFactory(appContextLocal, 24);

        this.cacheLookup = new TripleProviderFactory(this.bridgeFactory, this.bridgeProvider, appContextLocal, 8);

        this.networkSupplier = new SingleProviderFactory(this.executorProvider, 29);

        AdContextFactory contextWrapper4 = this.contextWrapper;
        this.readerProvider = new TripleProviderFactory(contextWrapper4, executorLocal, runtimeAlias, 5);

        this.writerProvider = new SingleProviderFactory(appContextLocal, 22);

        SharedProvider networkClientSource = appConfig.networkClient;
        SharedProvider networkClientPair = SharedProvider.cached(new PairProviderFactory(networkClientSource, appContextLocal, 8));
        this.fetchHelper = new SingleBindingFactory(networkClientPair, 22);

        UrlBuilder urlBuilderSource = appConfig.urlBuilder;
        this.bundleProvider = new TripleProviderFactory(appContextLocal, executorLocal, urlBuilderSource, 10);

        this.resolverA = new SourceBoundFactory(appContextLocal, 1);

        // ConstantFactory instances appear with 26, 25 and, further down, 23. Each call creates a
        // distinct entry for set4.
        this.clockProvider = new ConstantFactory(26);

        SharedProvider trackerSource = appConfig.tracker;
        this.clockSource = new PairProviderFactory(trackerSource, appContextLocal, 19);

        this.timerProvider = new ConstantFactory(25);

        this.mapBridge = new SingleProviderFactory(browserSource, 28);

        this.idProvider = new SingleProviderFactory(identityLocal, 21);

        this.stateProvider = SharedProvider.cached(new SingleProviderFactory(versionSource, 17));

        SharedProvider headerSource = appConfig.headerStore;
        SharedProvider queueSource = appConfig.queueProvider;
        this.batchProvider = new WideProviderFactory(dispatcherSource, this.primaryProvider, headerSource, adapterLocal2, contextWrapper4, this.stateProvider, versionSource, queueSource);

        this.localResolver = new SourceBoundFactory(appContextLocal, 0);

        InstanceProvider keyInstance = InstanceProvider.of(keyStoreSource);
        // Wraps the keyStoreSource constructor argument. It is only reachable through set4.
        this.keyStore = new InstanceIndexedFactory(keyInstance, 2);

        PairProviderFactory defaultPair = new PairProviderFactory(this.defaultProviderA, this.fallbackProvider, 18);

        SharedProvider uiSource = appConfig.uiProvider;
        AdContextFactory contextWrapper5 = this.contextWrapper;
        WrapperBoundFactory primaryTwo = this.primaryProvider;
        // The locals from defaultPair through environmentFlagged are not stored in fields; their
        // only use is as entries of set4.
        TripleProviderFactory uiTriple = new TripleProviderFactory(uiSource, contextWrapper5, primaryTwo, 7);

        SingleProviderFactory inspectorSingle = new SingleProviderFactory(inspectorSource, 27);

        SharedProvider dispatcherSourceTwo = appConfig.dispatcherProvider;
        InstanceProvider instanceSourceTwo = appConfig.clockInstance;
        AdContextFactory contextWrapper6 = contextWrapper5;
        SharedProvider dispatcherSourceThree = dispatcherSourceTwo;
        FlaggedProviderFactory adapterFlagged = new FlaggedProviderFactory(0, this.adapterProvider, contextWrapper6, instanceSourceTwo, dispatcherSourceThree, primaryTwo);
        SingleProviderFactory contextSingle = new SingleProviderFactory(contextWrapper5, 26);

        AppContextProvider appContextTwo = appConfig.contextProvider;
        TripleProviderFactory identityTriple = new TripleProviderFactory(appContextTwo, identityLocal, dispatcherSourceThree, 6);

        SharedProvider adInfoSource = appConfig.adInfoProvider;
        PairProviderFactory adInfoPair = new PairProviderFactory(contextWrapper5, adInfoSource, 16);

        SingleProviderFactory appContextSingle = new SingleProviderFactory(appContextTwo, 19);

        ExecutorSupplier executorTwo = appConfig.backgroundExecutor;
        TripleProviderFactory executorTriple = new TripleProviderFactory(appContextTwo, contextWrapper5, executorTwo, 9);

        ConstantFactory constantEntry = new ConstantFactory(23);

        FlagsProvider flagsTwo = appConfig.flagsProvider;
        FlaggedProviderFactory environmentFlagged = new FlaggedProviderFactory(1, dispatcherSourceThree, this.environmentProvider, contextWrapper6, flagsTwo, appContextTwo);

        // set4 reaches the rest of the graph only through ServiceSetFactory.
        // appConfig.consentStore, through consentAlias, and appConfig.extraProvider are added
        // directly without wrapping.
        ProviderSetBuilder builder5 = ProviderSet.builder(37, 1);
        builder5.addCollectionProvider(this.fetchProvider);
        builder5.addProvider(this.sessionFactory);
        builder5.addProvider(this.consentFactory);
        builder5.addProvider(this.consentProvider);
        builder5.addProvider(this.consentMapper);
        builder5.addProvider(this.dataCollector);
        builder5.addProvider(this.headerProvider);
        builder5.addProvider(this.bodyProvider);
        builder5.addProvider(this.registry);
        builder5.addProvider(this.cryptoProvider);
        builder5.addProvider(this.cacheLookup);
        builder5.addProvider(this.networkSupplier);
        builder5.addProvider(this.readerProvider);
        builder5.addProvider(this.writerProvider);
        builder5.addProvider(this.fetchHelper);
        builder5.addProvider(this.bundleProvider);
        builder5.addProvider(consentAlias);
        builder5.addProvider(this.resolverA);
        builder5.addProvider(appConfig.extraProvider);
        builder5.addProvider(this.clockProvider);
        builder5.addProvider(this.clockSource);
        builder5.addProvider(this.timerProvider);
        builder5.addProvider(this.mapBridge);
        builder5.addProvider(this.idProvider);
        builder5.addProvider(this.batchProvider);
        builder5.addProvider(this.localResolver);
        builder5.addProvider(this.keyStore);
        builder5.addProvider(defaultPair);
        builder5.addProvider(uiTriple);
        builder5.addProvider(inspectorSingle);
        builder5.addProvider(adapterFlagged);
        builder5.addProvider(contextSingle);
        builder5.addProvider(identityTriple);
        builder5.addProvider(adInfoPair);
        builder5.addProvider(appContextSingle);
        builder5.addProvider(executorTriple);
        builder5.addProvider(constantEntry);
        builder5.addProvider(environmentFlagged);
        ProviderSet set4 = builder5.build();

        AppContextProvider appContextThree = appConfig.contextProvider;
        ServiceSetFactory serviceSet = new ServiceSetFactory(appContextThree, set4, this.rendererProvider, loggerSource);

        SharedProvider configTwo = appConfig.configProvider;
        SharedProvider appInfoTwo = appConfig.appInfoProvider;
        // consentShared is the source of wrappedConsent here and of eventPublisher, built with 20
        // near the end.
        SharedProvider consentShared = SharedProvider.cached(new ConsentProviderFactory(configTwo, appInfoTwo, this.contextWrapper, this.fallbackProvider, 0));
        SharedProvider wrappedConsent = SharedProvider.cached(new WrappedProviderFactory(consentShared, 14));
        ProviderSetBuilder builder6 = ProviderSet.builder(0, 1);
        builder6.addCollectionProvider(wrappedConsent);
        ProviderSet set5 = builder6.build();
        SharedProvider consentSet = SharedProvider.cached(new SetBoundFactory(set5, 15));
        ExecutorSupplier executorThree = appConfig.backgroundExecutor;
        FlagsProvider flagsThree = appConfig.flagsProvider;
        // An eleven-input request pipeline. The same object reaches AdRendererFactory both
        // directly and through measurementMulti, pipelineBinding and set6.
        RequestPipelineFactory requestPipeline = new RequestPipelineFactory(this.dispatchProvider, executorThree, this.bridgeFactory, this.cacheFactory, this.bridgeProvider, this.bridgeCombiner, flagsThree, this.defaultProviderA, serviceSet, this.contextWrapper, consentSet);

        AppContextProvider appContextFour = appConfig.contextProvider;
        MultiProviderFactory measurementMulti = new MultiProviderFactory(9, this.measurementProvider, requestPipeline, flagsThree, appContextFour, this.lazyProviderEnv);
        SharedProvider pipelineBinding = SharedProvider.cached(new BindingPairFactory(measurementMulti, flagsThree, 19));

        // pipelineBinding is also wrapped by readerChain, with 14, near the end of the
        // constructor.
        SharedProvider pipelineSource = SharedProvider.cached(new SingleBindingFactory(pipelineBinding, 21));
        ProviderSetBuilder builder7 = ProviderSet.builder(5, 2);
        builder7.addProvider(this.eventSource);
        builder7.addProvider(this.loaderCache);
        builder7.addProvider(this.taskChain);
        builder7.addCollectionProvider(this.routeSetter);
        builder7.addCollectionProvider(this.timeSource);
        builder7.addProvider(this.linkSource);
        builder7.addProvider(pipelineSource);
        ProviderSet set6 = builder7.build();

        this.gatewayProvider = SharedProvider.cached(new BindingPairFactory(hostBridge, set6, 3));

        // Shared by adapterChain and recursiveRenderer. The first and third AdContextBoundFactory
        // instances, built with 0 and 2, go to registry and recursiveRenderer.
        AdContextBoundFactory contextBoundSecond = new AdContextBoundFactory(appContext, 1);
        this.listenerProvider = SharedProvider.cached(ListenerFactory.INSTANCE);

        ExecutorSupplier executorFour = appConfig.backgroundExecutor;
        SharedProvider sessionStoreTwo = appConfig.sessionStore;
        SharedProvider configThree = appConfig.configProvider;
        SharedProvider gatewayLocal = this.gatewayProvider;
        SharedProvider networkClientTwo = appConfig.networkClient;
        this.adapterChain = SharedProvider.cached(new AdapterChainFactory(this.adService, executorFour, this.sessionHolder, sessionStoreTwo, this.adapterProvider, contextBoundSecond, this.listenerProvider, configThree, networkClientTwo));

        // Wraps this component while the constructor is still running. Fields assigned after this
        // line, from chainProvider onward, still hold null at this point, so factories built from
        // componentInstance must not read them until construction returns.
        InstanceProvider componentInstance = InstanceProvider.wrap(this);
        SharedProvider adapterThree = this.adapterProvider;
        SharedProvider handlerSource = appConfig.handlerProvider;
        ComponentBoundFactory handlerFirst = new ComponentBoundFactory(adapterThree, handlerSource, componentInstance, 5);
        SharedProvider renderSettingsSource = appConfig.renderSettings;
        SharedProvider mediaSource = appConfig.mediaProvider;
        // The two third-party quads share dispatchProvider and renderSettings. They differ in
        // their third input (media versus web view) and in the ComponentBoundFactory built with 5
        // or 4.
        QuadProviderFactory thirdPartyFirst = new QuadProviderFactory((ProviderSource) this.dispatchProvider, (ProviderSource) renderSettingsSource, (ProviderSource) mediaSource, (ProviderSource) handlerFirst, 16);

        ComponentBoundFactory handlerSecond = new ComponentBoundFactory(adapterThree, handlerSource, componentInstance, 4);
        SharedProvider webViewSource = appConfig.webViewProvider;

        QuadProviderFactory thirdPartySecond = new QuadProviderFactory((ProviderSource) this.dispatchProvider, (ProviderSource) renderSettingsSource, (ProviderSource) webViewSource, (ProviderSource) handlerSecond, 16);

        AdContextFactory contextWrapper8 = this.contextWrapper;
        TriBindingFactory thirdPartyRenderer = new TriBindingFactory((ProviderSource) thirdPartyFirst, (ProviderSource) thirdPartySecond, (ProviderSource) contextWrapper8, 9);

        InstanceBoundFactory adapterInstance = new InstanceBoundFactory(adapterThree, componentInstance, 3);
        SharedProvider versionTwo = appConfig.versionProvider;
        SharedProvider adapterChainLocal = this.adapterChain;
        PairProviderFactory statePair = new PairProviderFactory(this.stateProvider, versionTwo, 14);
        // statePair combines stateProvider with versionProvider again, so version data reaches
        // this renderer by two paths.
        QuadProviderFactory rtbRenderer = new QuadProviderFactory((ProviderSource) this.dispatchProvider, (ProviderSource) renderSettingsSource, (ProviderSource) adapterInstance, (ProviderSource) statePair, 10);

        SharedProvider dispatcherFour = appConfig.dispatcherProvider;
        this.chainProvider = SharedProvider.cached(new TripleProviderFactory(appContextThree, dispatcherFour, this.rendererProvider, 0));

        EventLogger eventLoggerSource = appConfig.eventLogger;
        SwitchingProviderFactory eventLoggerSwitch = new SwitchingProviderFactory(eventLoggerSource, 21);

        SharedProvider networkClientThree = appConfig.networkClient;

        ExecutorSupplier executorFive = appConfig.backgroundExecutor;

        SharedProvider adSettingsSource = appConfig.adSettings;
        SharedProvider adSettingsLocal = adSettingsSource;
        SharedProvider adapterLocal3 = adapterThree;

        ExecutorSupplier executorLocalTwo = executorFive;

        SharedProvider firstPartySource = SharedProvider.cached(new ExtendedProviderFactory(adapterLocal3, networkClientThree, this.chainProvider, executorLocalTwo, this.networkProvider, eventLoggerSwitch, adSettingsLocal));

        SharedProvider handlerTwo = appConfig.handlerProvider;
        // Reuses firstPartySource, which was built from the same adapter, executor and adSettings
        // references, together with componentInstance.
        ExtendedProviderFactory firstPartyRenderer = new ExtendedProviderFactory(adapterLocal3, executorLocalTwo, contextWrapper8, handlerTwo, componentInstance, firstPartySource, adSettingsLocal, 5);

        AdContextBoundFactory contextBoundThird = new AdContextBoundFactory(appContext, 2);
        HostBoundFactory hostBoundRecursive = new HostBoundFactory(hostBridge, 14);
        InstanceProvider instanceSourceThree = appConfig.clockInstance;

        CompositeProviderFactory recursiveRenderer = new CompositeProviderFactory(instanceSourceThree, contextBoundThird, hostBoundRecursive, contextBoundSecond, this.adService, this.adProvider);

        // Four renderer names mapped to their factories. LinkedHashMap keeps this insertion order,
        // and the argument 4 matches the four puts.
        LinkedHashMap rendererEntries = MapUtils.newLinkedHashMap(4);
        rendererEntries.put("ThirdPartyRenderer", thirdPartyRenderer);
        rendererEntries.put("RtbRendererRewarded", rtbRenderer);
        rendererEntries.put("FirstPartyRenderer", firstPartyRenderer);
        rendererEntries.put("RecursiveRenderer", recursiveRenderer);

        ProviderMap rendererEntriesWrap = new ProviderMap(rendererEntries);

        // Passed both to rendererSelection and directly to renderingCoordinator.
        SharedProvider rendererState = SharedProvider.cached(new IndexedBindingFactory(2, rendererEntriesWrap));

        SharedProvider dispatcherFive = appConfig.dispatcherProvider;
        SharedProvider adapterChainRef = adapterChainLocal;
        SharedProvider adServiceLocal = this.adService;
        QuadProviderFactory rendererSelection = new QuadProviderFactory((ProviderSource) dispatcherFive, (ProviderSource) rendererState, (ProviderSource) adServiceLocal, (ProviderSource) adapterChainRef, 15);

        AppContextProvider appContextFive = appConfig.contextProvider;

        SharedProvider serviceTwo = appConfig.serviceProvider;
        // Receives rendererState both directly and inside rendererSelection, and gatewayProvider
        // through gatewayLocal.
        RenderingCoordinatorFactory renderingCoordinator = new RenderingCoordinatorFactory(appContextFive, this.dispatchProvider, adServiceLocal, gatewayLocal, adapterChainRef, serviceTwo, rendererState, dispatcherFive, this.adProvider, this.rendererProvider, rendererSelection);

        SwitchingProviderFactory contextChainSwitch = new SwitchingProviderFactory(this.contextChain, 19);

        SharedProvider loaderSwitch = SharedProvider.cached(new SwitchingProviderFactory(this.loaderProvider, 25));

        ProviderSetBuilder builder8 = ProviderSet.builder(2, 0);
        builder8.addProvider(contextChainSwitch);
        builder8.addProvider(loaderSwitch);
        ProviderSet set7 = builder8.build();

        // Like loaderSwitchTwo, loaderSwitch is cached before it enters a set, while the
        // contextChain switch beside it is not.
        SharedProvider loaderSet = SharedProvider.cached(new SetBoundFactory(set7, 14));
        AppContextProvider appContextSix = appConfig.contextProvider;

        SingleProviderFactory appContextWrapped = new SingleProviderFactory(appContextSix, 12);

        LayoutConfig layoutSource = appConfig.layoutConfig;
        SingleProviderFactory layoutWrapper = new SingleProviderFactory(layoutSource, 13);

        DisplayInfo displayInfoSource = appConfig.displayInfo;
        SharedProvider displayMetricsSource = appConfig.displayMetrics;
        SharedProvider rootOne = appConfig.rootProvider;
        // layoutWrapper built here is reused by endpointQuad, so both display and endpoint
        // factories share one wrapper instance.
        MultiProviderFactory displayMulti = new MultiProviderFactory(appContextSix, displayInfoSource, layoutWrapper, displayMetricsSource, rootOne, 8);

        ExecutorSupplier executorSix = appConfig.backgroundExecutor;
        AppContextProvider appContextSeven = appContextSix;
        // displayCombined and adapterDisplay, below, both take the same displayMulti object.
        MultiProviderFactory displayCombined = new MultiProviderFactory(appContextWrapped, displayMulti, rootOne, appContextSeven, executorSix);

        SingleProviderFactory adapterSingle = new SingleProviderFactory(this.adapterProvider, 9);

        BindingPairFactory adapterDisplay = new BindingPairFactory(adapterSingle, displayMulti, 14);

        SharedProvider dispatcherSix = appConfig.dispatcherProvider;
        CompositeProviderFactory networkRenderer = new CompositeProviderFactory(appContextSeven, this.contextWrapper, adapterDisplay, dispatcherSix, this.measurementProvider, this.rendererProvider);

        LinkedHashMap networkEntries = MapUtils.newLinkedHashMap(1);
        networkEntries.put("Network", networkRenderer);

        // A ProviderOfProviderMap holding the single "Network" entry, unlike the ProviderMap that
        // wraps the four renderers.
        ProviderOfProviderMap networkMap = new ProviderOfProviderMap(networkEntries);

        SwitchingProviderFactory contextChainSwitchTwo = new SwitchingProviderFactory(this.contextChain, 18);

        SharedProvider loaderSwitchTwo = SharedProvider.cached(new SwitchingProviderFactory(this.loaderProvider, 27));

        AppContextProvider appContextEight = appConfig.contextProvider;
        ExecutorSupplier executorSeven = appConfig.backgroundExecutor;
        FlagsProvider flagsFour = appConfig.flagsProvider;
        SharedProvider deviceInfoOne = appConfig.deviceInfoProvider;
        SharedProvider rootTwo = appConfig.rootProvider;
        SharedProvider compositeSource = SharedProvider.cached(new CompositeProviderFactory(appContextEight, this.contextWrapper, executorSeven, flagsFour, deviceInfoOne, rootTwo, 1));
        SharedProvider wrappedComposite = SharedProvider.cached(new WrappedProviderFactory(compositeSource, 26));

        SharedProvider scheduledPair = SharedProvider.cached(new PairProviderFactory(this.scheduledProvider, this.taskSupplier, 5));

        SingleProviderFactory settingsSingle = new SingleProviderFactory(this.settingsProvider, 2);

        HostBoundFactory hostBoundSecond = new HostBoundFactory(hostBridge, 11);

        SingleProviderFactory linkSingle = new SingleProviderFactory(this.linkProvider, 8);

        PairProviderFactory trackerPair = new PairProviderFactory(appContextThree, trackerSource, 10);
        SharedProvider trackerBinding = SharedProvider.cached(new IndexedBindingFactory(12, trackerPair));
        ProviderSetBuilder builder9 = ProviderSet.builder(6, 2);
        builder9.addProvider(contextChainSwitchTwo);
        builder9.addProvider(loaderSwitchTwo);
        builder9.addProvider(wrappedComposite);
        builder9.addProvider(scheduledPair);
        builder9.addCollectionProvider(settingsSingle);
        builder9.addCollectionProvider(hostBoundSecond);
        builder9.addProvider(linkSingle);
        builder9.addProvider(trackerBinding);
        ProviderSet set8 = builder9.build();
        // signalSet is passed both to networkSignals and to signalCollector.
        SetBoundFactory signalSet = new SetBoundFactory(set8, 10);

        BindingPairFactory networkSignals = new BindingPairFactory(networkMap, signalSet, 16);

        AppContextProvider appContextNine = appConfig.contextProvider;
        PairProviderFactory dispatcherPair = new PairProviderFactory(appContextNine, dispatcherFour, 12);
        IndexedBindingFactory dispatcherBinding = new IndexedBindingFactory(13, dispatcherPair);

        SharedProvider dispatchLocal = this.dispatchProvider;

        BindingPairFactory dispatchBinding = new BindingPairFactory(dispatcherBinding, dispatchLocal, 18);

        // Built from the same inputs as dispatcherPair (12), but with 11, as a separate instance.
        PairProviderFactory dispatcherPairTwo = new PairProviderFactory(appContextNine, dispatcherFour, 11);

        EndpointInfo primaryEndpointSource = appConfig.primaryEndpoint;
        EndpointInfo secondaryEndpointSource = appConfig.secondaryEndpoint;
        QuadProviderFactory endpointQuad = new QuadProviderFactory(appContextNine, primaryEndpointSource, secondaryEndpointSource, layoutWrapper, 11);

        BindingPairFactory endpointBinding = new BindingPairFactory(dispatcherPairTwo, endpointQuad, 17);

        AdContextFactory contextWrapper12 = this.contextWrapper;
        ExecutorSupplier executorEight = appConfig.backgroundExecutor;
        SharedProvider rootThree = appConfig.rootProvider;
        SharedProvider dispatchRef = dispatchLocal;

        WideProviderFactory signalCollector = new WideProviderFactory(signalSet, endpointBinding, dispatchRef, contextWrapper12, executorEight, rootThree, this.rendererProvider, appContextNine);

        // Takes twelve inputs built above. Any new input must be assigned before this line.
        this.rendererRoot = SharedProvider.cached(new AdRendererFactory(this.requestFactory, contextWrapper12, dispatchRef, this.commandHandler, renderingCoordinator, loaderSet, displayCombined, requestPipeline, networkSignals, this.adProvider, dispatchBinding, signalCollector));

        SharedProvider settingsLocal = this.settingsProvider;
        // The remaining fields are built from settingsProvider, contextChain, loaderProvider,
        // consentShared, hostBridge or constants. Because they are assigned after rendererRoot,
        // none of them is among its constructor arguments.
        this.versionSupplier = new SingleProviderFactory(settingsLocal, 0);

        // FlagFactory is built six times in the remaining code, with 18 through 23, each once and
        // each with false.
        this.flagHolder = new FlagFactory(18, false);

        SharedProvider contextChainLocal = this.contextChain;
        this.configSetter = new SwitchingProviderFactory(contextChainLocal, 15);

        this.upgradeSetter = new SwitchingProviderFactory(settingsLocal, 28);

        // HostBoundFactory over hostBridge appears across the constructor with 0 to 6, 8 and 10 to
        // 14. Each call creates a separate instance.
        this.countSource = new HostBoundFactory(hostBridge, 5);

        SharedProvider pendingSource = SharedProvider.cached(PendingFactory.INSTANCE);

        this.pendingProvider = new SingleBindingFactory(pendingSource, 16);

        this.contextSnapshotFactory = new AdContextSnapshotFactory(appContext);

        this.settingSetter = new SwitchingProviderFactory(contextChainLocal, 16);

        SharedProvider loaderLocal = this.loaderProvider;
        this.apiProvider = SharedProvider.cached(new SwitchingProviderFactory(loaderLocal, 24));

        this.nameProvider = new SingleProviderFactory(settingsLocal, 5);

        this.numberSource = new HostBoundFactory(hostBridge, 4);

        this.numberSourceTwo = new HostBoundFactory(hostBridge, 10);

        this.dispatchSetter = new SwitchingProviderFactory(contextChainLocal, 14);

        this.callbackProvider = SharedProvider.cached(new SwitchingProviderFactory(loaderLocal, 23));

        this.labelProvider = new SingleProviderFactory(settingsLocal, 4);

        this.idSource = new HostBoundFactory(hostBridge, 1);

        this.flagHolderTwo = new FlagFactory(21, false);

        this.flagHolderThree = new FlagFactory(23, false);

        this.hostValueSource = new HostBoundFactory(hostBridge, 13);

        this.eventProvider = SharedProvider.cached(new SwitchingProviderFactory(contextChainLocal, 17));

        this.eventPublisher = SharedProvider.cached(new SwitchingProviderFactory(consentShared, 20));

        this.batchSupplier = SharedProvider.cached(new SwitchingProviderFactory(loaderLocal, 26));

        this.pendingChain = SharedProvider.cached(new PairProviderFactory(this.scheduledProvider, this.taskSupplier, 6));

        this.valueProvider = new SingleProviderFactory(settingsLocal, 1);

        this.valueSource = new HostBoundFactory(hostBridge, 6);

        this.flagHolderFour = new FlagFactory(19, false);

        this.readerChain = SharedProvider.cached(new SingleProviderFactory(pipelineBinding, 14));

        SingleProviderFactory settingsParser = new SingleProviderFactory(settingsLocal, 3);

        HostBoundFactory hostParser = new HostBoundFactory(hostBridge, 12);
        ProviderSetBuilder builder10 = ProviderSet.builder(0, 2);
        builder10.addCollectionProvider(settingsParser);
        builder10.addCollectionProvider(hostParser);
        ProviderSet set9 = builder10.build();
        // set9 holds two collection entries, one from settingsProvider (3) and one from hostBridge
        // (12).
        this.parserProvider = SharedProvider.cached(new SetBoundFactory(set9, 13));

        this.originSource = new HostBoundFactory(hostBridge, 0);

        this.fuseHolder = new FuseHolder();

        this.indexSource = new HostBoundFactory(hostBridge, 3);

        HostBoundFactory hostTag = new HostBoundFactory(hostBridge, 8);
        ProviderSetBuilder builder11 = ProviderSet.builder(0, 1);
        builder11.addCollectionProvider(hostTag);
        ProviderSet set10 = builder11.build();
        // set10 holds a single collection entry, the HostBoundFactory with 8.
        this.tagProvider = SharedProvider.cached(new SetBoundFactory(set10, 7));

        this.limitHolder = new FlagFactory(22, false);

        this.limitHolderTwo = new FlagFactory(20, false);
    }

    @Override
    public final AdRenderer getAdRenderer() {
        // Delegates to rendererRoot. The cast is checked at run time, so a non-null object of
        // another type throws ClassCastException, while null passes through unchanged.
        return (AdRenderer) this.rendererRoot.get();
    }

    @Override
    public final HostServices getHostServices() {
        // Reads the bridge's hostServices field on every call, so it returns whatever the bridge
        // holds then, not a value captured at construction.
        return this.hostBridge.hostServices;
    }

    @Override
    public final SessionConfig getSessionConfig() {
        // Reads sessionConfig from the context on every call and passes it through
        // Checks.checkProvided before returning the same reference.
        SessionConfig services = this.appContext.sessionConfig;
        Checks.checkProvided(services);
        return services;
    }
}
