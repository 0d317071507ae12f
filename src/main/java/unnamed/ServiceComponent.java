/*
 * Builds the service-level object graph in one constructor: the parent CoreComponent and nine
 * module objects are turned into provider and factory objects, most of them kept in public final
 * fields. Leaf sources from the parent, such as context, packageInfo, executor and adConfig, are
 * wrapped first. Later providers take earlier ones as constructor arguments, so data flows from
 * the parent and modules through chains of Paired, Triple, Combining and Chained factories into
 * SetProvider and MapProvider groups. Those groups feed the navigator, measurement and renderer
 * providers at the end of the graph. The only ordering rule is that each provider is built after
 * everything it receives.
 */
package unnamed;

import java.util.LinkedHashMap;

/**
 * Wires the service-level providers from the parent component and the supplied modules.
 */
public final class ServiceComponent extends BaseComponent {
  /**
   * Refers to the instance itself. The constructor does not read it; factories that need the
   * component get it through InstanceProvider.of(this) instead.
   */
  public final ServiceComponent self = this;
  /**
   * Nearly every other field is built from a member of this parent, such as context, executor,
   * scheduledExecutor or adConfig, so the parent must be fully constructed before this component.
   */
  public final CoreComponent parent;
  public final ServiceModule adStore;
  public final ModelModule consentSource;
  public final AppContextModule appContext;
  public final MemoizedProvider sessionProvider;
  public final WrappingFactory tokenProvider;
  public final SettingsReaderFactory settingsReader;
  public final MemoizedProvider clockProvider;
  public final MemoizedProvider networkProvider;
  /**
   * Can wrap a null bridge module, because it is built with InstanceProvider.ofNullable. Its
   * consumers are cacheProvider and flagProvider.
   */
  public final InstanceProvider rendererBridge;
  public final MemoizedProvider cacheProvider;
  public final MemoizedProvider pingProvider;
  public final ModelProvider cookieStore;
  public final MemoizedProvider preferencesProvider;
  public final MemoizedProvider storageProvider;
  public final MemoizedProvider pageCacheProvider;
  public final MemoizedProvider deviceProvider;
  public final MemoizedProvider timingProvider;
  public final MemoizedProvider schedulerProvider;
  public final MemoizedProvider eventProvider;
  public final SingleSourceFactory measurementSetter;
  public final ServiceFactory messageSender;
  public final MemoizedProvider bannerProvider;
  public final WrappingFactory viewportProvider;
  public final MemoizedProvider loggerProvider;
  public final MemoizedProvider metricsProvider;
  public final MemoizedProvider tagProvider;
  public final MemoizedProvider rendererProvider;
  public final MemoizedProvider adProvider;
  public final DependentFactory dispatcher;
  public final MemoizedProvider consentProvider;
  public final ViewProviderFactory viewFactory;
  public final MemoizedProvider configProvider;
  public final MemoizedProvider bannerRendererProvider;
  public final MemoizedProvider clientProvider;
  public final RequestFactoryProvider requestFactory;
  public final MemoizedProvider mediaProvider;
  public final MemoizedProvider adsProvider;
  public final DependentFactory adSettings;
  public final VersionInfoFactory versionInfo;
  public final CompositeFactory inventoryLoader;
  public final SetConsumingFactory bundleBuilder;
  public final MemoizedProvider renderProvider;
  public final PosterFactory eventsPoster;
  public final AggregateFactory reportingProvider;
  public final QuadFactory attributeProvider;
  public final PairedFactory interstitialProvider;
  public final PairedFactory previewProvider;
  public final TripleFactory overlayProvider;
  public final DependentFactory layoutProvider;
  public final DependentFactory sizeProvider;
  public final IndexedFactory logInterceptor;
  public final DependentFactory bridgeProvider;
  public final TripleFactory storeProvider;
  public final DependentFactory flagProvider;
  public final TripleFactory threadProvider;
  public final DependentFactory scopeProvider;
  public final WrappingFactory cookieProvider;
  public final TripleFactory headerProvider;
  public final LightweightFactory tokenHolder;
  public final StandaloneFactory taskRunner;
  public final PairedFactory sessionHandler;
  public final StandaloneFactory timerRunner;
  public final DependentFactory urlProvider;
  public final DependentFactory dataProvider;
  public final MemoizedProvider trackingProvider;
  public final AggregateFactory bannerFactory;
  public final LightweightFactory defaultTokenHolder;
  public final InstanceBackedFactory clientFactory;
  public final PairedFactory userProvider;
  public final TripleFactory sdkProvider;
  public final DependentFactory callbackProvider;
  public final SelectingFactory loaderProvider;
  public final DependentFactory parserProvider;
  public final TripleFactory encoderProvider;
  public final PairedFactory validatorProvider;
  public final DependentFactory modelProvider;
  public final TripleFactory resolverProvider;
  public final StandaloneFactory factoryProvider;
  public final StrategyFactory strategyProvider;
  public final SelectingFactory routerProvider;
  /**
   * Largest group in the component: 39 single entries plus one addAll contribution. It has to
   * exist before navigatorProvider, which receives it.
   */
  public final SetProvider handlerSet;
  public final MemoizedProvider cacheFactory;
  public final NavigatorFactory navigatorProvider;
  public final MemoizedProvider sessionCacheProvider;
  public final MemoizedProvider sessionFeed;
  public final MemoizedProvider measurementProvider;
  public final MemoizedProvider policyProvider;
  public final MemoizedProvider eventLoaderProvider;
  public final MemoizedProvider loaderStateProvider;
  public final ConsentHolderFactory consentHolder;
  public final MemoizedProvider rendererRegistry;
  /**
   * End of the constructor's longest chain. Its inputs are config, settings-handler, pipeline,
   * signal, network and event-reporter factories that are held only in constructor locals, so this
   * field is the only way to reach them after construction.
   */
  public final MemoizedProvider renderer;
  public final DependentFactory eventFactory;
  public final FlagFactory enabledFlag;
  public final SingleSourceFactory bridgeSetter;
  public final SingleSourceFactory appSetter;
  public final ServiceFactory tagSender;
  public final ModelInstanceFactory storeFactory;
  public final SingleSourceFactory contextSetter;
  public final MemoizedProvider scriptProvider;
  public final DependentFactory frameFactory;
  public final ServiceFactory reporter;
  public final SingleSourceFactory titleSetter;
  public final MemoizedProvider navProvider;
  public final DependentFactory mediaFactory;
  public final ServiceFactory assetSender;
  public final ServiceFactory logSender;
  public final FlagFactory debugFlag;
  public final FlagFactory testFlag;
  public final ServiceFactory pixelSender;
  public final MemoizedProvider fetchProvider;
  public final MemoizedProvider timerProvider;
  public final MemoizedProvider levelProvider;
  public final MemoizedProvider imageProvider;
  public final MemoizedProvider seedProvider;
  public final ServiceFactory dataSender;
  public final MemoizedProvider keyProvider;
  public final ServiceFactory beaconSender;
  public final NoopFactory noopHandler;
  public final ServiceFactory pingSender;
  public final LifecycleFactory lifecycleHolder;
  public final DependentFactory eventSource;
  public final ServiceFactory auxiliarySender;
  public final FlagFactory fallbackFlag;
  public final DispatcherFactory dispatcherHolder;
  public final ServiceFactory streamSender;
  public final DependentFactory stateFactory;
  public final ObserverFactory observerHolder;
  public final MemoizedProvider idProvider;
  public final FlagFactory priorityFlag;
  public final FlagFactory limitFlag;

  /**
   * Module arguments are read here and partly kept: parent, serviceModule, modelModule and
   * contextModule are also stored in fields. authModule reaches only versionInfo, and gmaModule
   * reaches only gmaSource. bridgeModule and activityModule pass through
   * InstanceProvider.ofNullable, and the constructor never checks either of them for null. Because
   * the fields are final, each one is read only after its assignment; that is why the order of the
   * statements below follows the dependency graph.
   */
  public ServiceComponent(
      CoreComponent coreModule,
      AuthModule authModule,
      AppContextModule contextModule,
      ServiceModule serviceModule,
      ModelModule modelModule,
      GmaModule gmaModule,
      ListenerModule listenerModule,
      ConsentModule consentModule,
      BridgeModule bridgeModule,
      ActivityModule activityModule
  ) {
    this.parent = coreModule;
    this.adStore = serviceModule;
    this.consentSource = modelModule;
    this.appContext = contextModule;
    // Local aliases for parent members that are used many times below. They are read once, so
    // every factory built here receives the value the parent held when construction began.
    ContextFactory context = coreModule.context;
    PackageInfoFactory packageInfo = coreModule.packageInfo;
    // Several factory classes are reused throughout with a different trailing integer on each
    // instance (21 here, 4 for pageCacheProvider, 7 for eventProvider). The integer is passed
    // through unchanged. When two instances also share their other arguments, it is the only
    // constructor input that differs between them.
    this.sessionProvider = MemoizedProvider.wrap(new PairedFactory(context, packageInfo, 21));
    // Unlike most neighbours, this factory is not passed through MemoizedProvider.wrap. It is
    // later added to measurementSet.
    this.tokenProvider = new WrappingFactory(this.sessionProvider, 24);
    this.settingsReader = new SettingsReaderFactory(coreModule.context);
    // ClockSource.INSTANCE is a single shared object. The wrapped provider is reused by
    // networkProvider, deviceProvider, userProvider and requestAssembly.
    this.clockProvider = MemoizedProvider.wrap(ClockSource.INSTANCE);
    ExecutorFactory executor = coreModule.executor;
    // Must follow settingsReader and clockProvider because it receives both. It feeds
    // cacheProvider, tagProvider and bannerSource.
    this.networkProvider =
        MemoizedProvider.wrap(
            new MultiFactory(
                coreModule.context,
                this.settingsReader,
                executor,
                NetworkDefaults.FLAG_FACTORY,
                this.clockProvider
            )
        );
    this.rendererBridge = InstanceProvider.ofNullable(bridgeModule);
    // Combines the network provider with the possibly-null bridge wrapper. pingProvider,
    // scriptProvider, navProvider, levelProvider and the cacheSignal and cacheEvent locals are all
    // derived from this one provider.
    this.cacheProvider =
        MemoizedProvider.wrap(
            new LinkedFactory(this.networkProvider, this.rendererBridge, 0)
        );
    pingProvider = MemoizedProvider.wrap(new WrappingFactory(this.cacheProvider, 17));
    // modelModule is wrapped once here and this same ModelProvider is passed to dozens of
    // factories below. Every consumer therefore sees the same modelModule instance.
    this.cookieStore = new ModelProvider(modelModule);
    this.preferencesProvider =
        MemoizedProvider.wrap(new ModelDerivedFactory(this.cookieStore, 2));
    // Needs cookieStore and preferencesProvider first. Its consumers are pageCacheProvider,
    // rendererProvider, reportingProvider and configFactory.
    this.storageProvider =
        MemoizedProvider.wrap(
            new MultiFactory(
                coreModule.sessionStore,
                packageInfo,
                this.cookieStore,
                this.preferencesProvider,
                SharedFlags.DEFAULT
            )
        );
    this.pageCacheProvider =
        MemoizedProvider.wrap(
            new PairedFactory(
                this.storageProvider,
                coreModule.sessionStore,
                4
            )
        );
    // Starts a chain: clockProvider feeds deviceProvider, deviceProvider feeds timingProvider, and
    // timingProvider combines with pageCacheProvider into schedulerProvider. pageEvent and
    // imageProvider later reuse the same page-cache and timing pair.
    this.deviceProvider = MemoizedProvider.wrap(new DependentFactory(this.clockProvider, 10));
    this.timingProvider =
        MemoizedProvider.wrap(
            new TripleFactory(this.deviceProvider, coreModule.timeSource, packageInfo, 3)
        );
    this.schedulerProvider =
        MemoizedProvider.wrap(
            new ChainedFactory(
                (Provider) this.pageCacheProvider,
                this.timingProvider,
                11
            )
        );
    this.eventProvider =
        MemoizedProvider.wrap(
            new PairedFactory(
                coreModule.appEvents,
                coreModule.application,
                7
            )
        );
    // measurementSetter and messageSender enter measurementSet through addAll rather than add.
    // They are the two addAll contributions counted by builder(5, 2).
    measurementSetter = new SingleSourceFactory(this.eventProvider, 29);
    this.messageSender = new ServiceFactory(serviceModule, 2);
    this.bannerProvider =
        MemoizedProvider.wrap(
            new BannerProviderFactory(
                coreModule.inspectorSettings,
                this.cookieStore,
                this.preferencesProvider
            )
        );
    viewportProvider = new WrappingFactory(this.bannerProvider, 20);
    this.loggerProvider = MemoizedProvider.wrap(SignalsSource.INSTANCE);
    this.metricsProvider = MemoizedProvider.wrap(RendererSource.INSTANCE);
    int sizeHint = MapProvider.defaultSize;
    // Capacity 2 matches the two puts that follow. LinkedHashMap keeps insertion order, so SIGNALS
    // comes before RENDERER. A second put under the same key would replace the first entry.
    LinkedHashMap keyedSources = CollectionUtils.newLinkedHashMap(2);
    MemoizedProvider signalsSource = this.loggerProvider;
    // Each provider passes through Validation.requireNonNull before it is stored in the keyed map.
    Validation.requireNonNull(signalsSource, "provider");
    keyedSources.put(ProviderKey.SIGNALS, signalsSource);
    MemoizedProvider rendererSource = this.metricsProvider;
    Validation.requireNonNull(rendererSource, "provider");
    keyedSources.put(ProviderKey.RENDERER, rendererSource);
    MapProvider keyedSourceMap = new MapProvider(keyedSources);
    // Combines the network provider with the two-entry keyed map and wraps the result in
    // IndexedFactory 11. bannerSet takes it through addAll.
    tagProvider =
        MemoizedProvider.wrap(
            new IndexedFactory(
                11,
                new CombiningFactory(
                    this.networkProvider,
                    keyedSourceMap,
                    12
                )
            )
        );
    // The two builder arguments equal the number of add and addAll calls that follow: here 2 and
    // 0. Every set in this constructor keeps that match, so adding or removing an entry changes
    // one of the counts.
    SetProviderBuilder rendererSetBuilder = SetProvider.builder(2, 0);
    rendererSetBuilder.add(PrimarySetEntry.INSTANCE);
    rendererSetBuilder.add(SecondarySetEntry.INSTANCE);
    SetProvider rendererSet = rendererSetBuilder.build();
    this.rendererProvider =
        MemoizedProvider.wrap(
            new SetConsumingFactory(
                this.storageProvider,
                rendererSet,
                coreModule.adConfig
            )
        );
    SetProviderBuilder adSetBuilder = SetProvider.builder(1, 0);
    adSetBuilder.add(SingleSetEntry.INSTANCE);
    SetProvider adSet = adSetBuilder.build();
    // The inner PairedFactory, over adSet and deviceProvider, is wrapped separately before it is
    // chained after rendererProvider.
    this.adProvider =
        MemoizedProvider.wrap(
            new ChainedFactory(
                (Provider) this.rendererProvider,
                MemoizedProvider.wrap(
                    new PairedFactory(
                        adSet,
                        this.deviceProvider,
                        13
                    )
                ),
                12
            )
        );
    // Not wrapped. It joins bannerSet through addAll, next to tagProvider.
    this.dispatcher = new DependentFactory(this.eventProvider, 6);
    consentProvider = MemoizedProvider.wrap(ConsentSource.INSTANCE);
    // viewFactory is shared. configProvider and viewAssembly receive this same instance.
    viewFactory =
        new ViewProviderFactory(
            new DependentFactory(coreModule.context, 15),
            coreModule.settingsStore
        );
    // Nested combination: viewFactory is first combined with userAgent (20), that result with
    // consentProvider (21), and the whole is wrapped in IndexedFactory 14.
    configProvider =
        MemoizedProvider.wrap(
            new IndexedFactory(
                14,
                new CombiningFactory(
                    consentProvider,
                    new CombiningFactory(
                        viewFactory,
                        coreModule.userAgent,
                        20
                    ),
                    21
                )
            )
        );
    // Counts 2 and 2: add for adProvider and configProvider, addAll for tagProvider and
    // dispatcher. All four must already exist at this point.
    SetProviderBuilder bannerSetBuilder = SetProvider.builder(2, 2);
    bannerSetBuilder.addAll(tagProvider);
    bannerSetBuilder.add(this.adProvider);
    bannerSetBuilder.addAll(this.dispatcher);
    bannerSetBuilder.add(configProvider);
    SetProvider bannerSet = bannerSetBuilder.build();
    // One of the most reused providers. adsProvider, rtbRenderer, thirdPartyRenderer,
    // customRenderer, requestAssembly, pipeline, bannerExecutor, eventReporter and renderer all
    // receive it.
    this.bannerRendererProvider =
        MemoizedProvider.wrap(
            new CombiningFactory(
                coreModule.scheduledExecutor,
                new SetBackedFactory(bannerSet, 22),
                25
            )
        );
    // Built from modelModule and context with 1. policyProvider uses the same factory class with 0
    // and preferencesProvider instead of context.
    this.clientProvider = MemoizedProvider.wrap(new ModelModuleFactory(modelModule, coreModule.context, 1));
    this.requestFactory = new RequestFactoryProvider(this.clientProvider);
    this.mediaProvider =
        MemoizedProvider.wrap(
            new CombiningFactory(
                this.clientProvider,
                this.requestFactory,
                15
            )
        );
    this.adsProvider =
        MemoizedProvider.wrap(
            new PairedFactory(
                this.bannerRendererProvider,
                this.clientProvider,
                9
            )
        );
    // Contributes to handlerSet through its single addAll call.
    this.adSettings = new DependentFactory(coreModule.scheduledExecutor, 23);
    // The same instance reaches inventoryLoader, bundleBuilder and recursiveRenderer.
    this.versionInfo = new VersionInfoFactory(authModule);
    this.inventoryLoader =
        new CompositeFactory(
            coreModule.adLoader,
            coreModule.context,
            this.cookieStore,
            this.versionInfo,
            18
        );
    // Single-entry set holding SharedFlags.DEFAULT. It is reused by bundleBuilder, previewProvider
    // and sizeProvider.
    SetProviderBuilder flagSetBuilder = SetProvider.builder(1, 0);
    flagSetBuilder.add(SharedFlags.DEFAULT);
    SetProvider flagSet = flagSetBuilder.build();
    this.bundleBuilder =
        new SetConsumingFactory(
            this.versionInfo,
            this.clientProvider,
            flagSet
        );
    // adConfig is chained with a wrapped triple of adConfig, packageInfo and cookieStore. The
    // result is the source for eventsPoster, reportingProvider, renderSignal, renderEvent and the
    // setter and fetch fields near the end.
    this.renderProvider =
        MemoizedProvider.wrap(
            new ChainedFactory(
                (Provider) coreModule.adConfig,
                MemoizedProvider.wrap(
                    new TripleFactory(
                        coreModule.adConfig,
                        packageInfo,
                        this.cookieStore,
                        1
                    )
                ),
                1
            )
        );
    // Shared by reportingProvider and eventLoaderProvider.
    eventsPoster = new PosterFactory(this.renderProvider);
    this.reportingProvider =
        new AggregateFactory(
            coreModule.context,
            eventsPoster,
            coreModule.inspector,
            this.renderProvider,
            this.sessionProvider,
            this.cookieStore,
            this.storageProvider,
            coreModule.impressionTracker
        );
    this.attributeProvider =
        new QuadFactory(
            coreModule.attributionStore,
            this.cookieStore,
            coreModule.context,
            coreModule.deviceInfo,
            1
        );
    this.interstitialProvider =
        new PairedFactory(
            coreModule.adConfig,
            this.cookieStore,
            15
        );
    this.previewProvider =
        new PairedFactory(
            coreModule.context,
            flagSet,
            17
        );
    this.overlayProvider =
        new TripleFactory(
            coreModule.trackingStore,
            coreModule.signalStore,
            coreModule.networkState,
            4
        );
    // From here to routerProvider, each factory is built only to be added to handlerSet. Most are
    // not wrapped, and several take only context plus a distinct integer.
    this.layoutProvider =
        new DependentFactory(this.clientProvider, 25);
    this.sizeProvider =
        new DependentFactory(
            flagSet,
            20
        );
    this.logInterceptor =
        new IndexedFactory(
            15,
            new ModelValueFactory(modelModule, 0)
        );
    this.bridgeProvider = new DependentFactory(coreModule.context, 24);
    this.storeProvider =
        new TripleFactory(
            this.requestFactory,
            this.mediaProvider,
            coreModule.context,
            8
        );
    this.flagProvider = new DependentFactory(this.rendererBridge, 29);
    this.threadProvider =
        new TripleFactory(
            this.cookieStore,
            executor,
            packageInfo,
            5
        );
    this.scopeProvider = new DependentFactory(coreModule.context, 22);
    this.cookieProvider =
        new WrappingFactory(
            MemoizedProvider.wrap(
                new PairedFactory(
                    coreModule.consentStore,
                    coreModule.context,
                    8
                )
            ),
            22
        );
    this.headerProvider =
        new TripleFactory(
            coreModule.context,
            executor,
            coreModule.webViewSettings,
            10
        );
    this.tokenHolder = new LightweightFactory(coreModule.context, 1);
    this.taskRunner = new StandaloneFactory(26);
    this.sessionHandler =
        new PairedFactory(
            coreModule.gestureStore,
            coreModule.context,
            19
        );
    this.timerRunner = new StandaloneFactory(25);
    this.urlProvider =
        new DependentFactory(coreModule.browserSettings, 28);
    this.dataProvider =
        new DependentFactory(coreModule.deviceInfo, 21);
    this.trackingProvider =
        MemoizedProvider.wrap(
            new DependentFactory(coreModule.trackingStore, 17)
        );
    this.bannerFactory =
        new AggregateFactory(
            coreModule.scheduledExecutor,
            SharedFlags.DEFAULT,
            coreModule.sdkVersion,
            this.clientProvider,
            this.cookieStore,
            this.trackingProvider,
            coreModule.trackingStore,
            coreModule.eventLog
        );
    this.defaultTokenHolder = new LightweightFactory(coreModule.context, 0);
    this.clientFactory =
        new InstanceBackedFactory(InstanceProvider.ofNullable(activityModule), 2);
    this.userProvider =
        new PairedFactory(
            this.clockProvider,
            this.preferencesProvider,
            18
        );
    this.sdkProvider =
        new TripleFactory(
            coreModule.sdkOptions,
            this.cookieStore,
            SharedFlags.DEFAULT,
            7
        );
    this.callbackProvider =
        new DependentFactory(coreModule.inspectorSettings, 27);
    this.loaderProvider =
        new SelectingFactory(
            0,
            this.clientProvider,
            this.cookieStore,
            coreModule.application,
            coreModule.scheduledExecutor,
            SharedFlags.DEFAULT
        );
    this.parserProvider =
        new DependentFactory(this.cookieStore, 26);
    this.encoderProvider =
        new TripleFactory(
            coreModule.context,
            coreModule.deviceInfo,
            coreModule.scheduledExecutor,
            6
        );
    this.validatorProvider =
        new PairedFactory(
            this.cookieStore,
            coreModule.permissionStore,
            16
        );
    this.modelProvider =
        new DependentFactory(coreModule.context, 19);
    this.resolverProvider =
        new TripleFactory(
            coreModule.context,
            this.cookieStore,
            executor,
            9
        );
    this.factoryProvider = new StandaloneFactory(23);
    this.strategyProvider = new StrategyFactory(coreModule.context);
    this.routerProvider =
        new SelectingFactory(
            1,
            coreModule.scheduledExecutor,
            this.strategyProvider,
            this.cookieStore,
            coreModule.userAgent,
            coreModule.context
        );
    // Counts 39 and 1: one addAll for adSettings followed by 39 add calls.
    // coreModule.attributionStore and coreModule.requestHandler are added directly from the
    // parent, without a local factory.
    SetProviderBuilder handlerSetBuilder = SetProvider.builder(39, 1);
    handlerSetBuilder.addAll(this.adSettings);
    handlerSetBuilder.add(this.inventoryLoader);
    handlerSetBuilder.add(this.bundleBuilder);
    handlerSetBuilder.add(this.reportingProvider);
    handlerSetBuilder.add(this.attributeProvider);
    handlerSetBuilder.add(this.interstitialProvider);
    handlerSetBuilder.add(this.previewProvider);
    handlerSetBuilder.add(this.overlayProvider);
    handlerSetBuilder.add(this.layoutProvider);
    handlerSetBuilder.add(this.sizeProvider);
    handlerSetBuilder.add(this.logInterceptor);
    handlerSetBuilder.add(this.bridgeProvider);
    handlerSetBuilder.add(this.storeProvider);
    handlerSetBuilder.add(this.flagProvider);
    handlerSetBuilder.add(this.threadProvider);
    handlerSetBuilder.add(this.scopeProvider);
    handlerSetBuilder.add(this.cookieProvider);
    handlerSetBuilder.add(this.headerProvider);
    handlerSetBuilder.add(coreModule.attributionStore);
    handlerSetBuilder.add(this.tokenHolder);
    handlerSetBuilder.add(coreModule.requestHandler);
    handlerSetBuilder.add(this.taskRunner);
    handlerSetBuilder.add(this.sessionHandler);
    handlerSetBuilder.add(this.timerRunner);
    handlerSetBuilder.add(this.urlProvider);
    handlerSetBuilder.add(this.dataProvider);
    handlerSetBuilder.add(this.bannerFactory);
    handlerSetBuilder.add(this.defaultTokenHolder);
    handlerSetBuilder.add(this.clientFactory);
    handlerSetBuilder.add(this.userProvider);
    handlerSetBuilder.add(this.sdkProvider);
    handlerSetBuilder.add(this.callbackProvider);
    handlerSetBuilder.add(this.loaderProvider);
    handlerSetBuilder.add(this.parserProvider);
    handlerSetBuilder.add(this.encoderProvider);
    handlerSetBuilder.add(this.validatorProvider);
    handlerSetBuilder.add(this.modelProvider);
    handlerSetBuilder.add(this.resolverProvider);
    handlerSetBuilder.add(this.factoryProvider);
    handlerSetBuilder.add(this.routerProvider);
    this.handlerSet = handlerSetBuilder.build();
    // Built from flagStore. navigatorProvider, configFactory, loaderStateProvider, pipeline,
    // networkLoader and eventReporter all receive it.
    this.cacheFactory =
        MemoizedProvider.wrap(
            new LightweightFactory(coreModule.flagStore, 7)
        );
    // Must follow the handlerSet build, because it receives the finished set.
    this.navigatorProvider =
        new NavigatorFactory(
            coreModule.context,
            this.handlerSet,
            this.cacheFactory,
            coreModule.appState
        );
    // Feeds sessionFeed, and later timerProvider, through SingleSourceFactory 20.
    this.sessionCacheProvider =
        MemoizedProvider.wrap(
            new QuadFactory(
                coreModule.adConfig,
                coreModule.impressionTracker,
                this.cookieStore,
                this.preferencesProvider,
                0
            )
        );
    sessionFeed =
        MemoizedProvider.wrap(
            new DerivedFactory(
                this.sessionCacheProvider,
                14
            )
        );
    // Count 0 and 1: the set's only contribution is sessionFeed through addAll.
    SetProviderBuilder feedSetBuilder = SetProvider.builder(0, 1);
    feedSetBuilder.addAll(sessionFeed);
    SetProvider feedSet = feedSetBuilder.build();
    MemoizedProvider feedProvider = MemoizedProvider.wrap(new SetBackedFactory(feedSet, 15));
    // Held in a local so that viewAssembly and renderer receive the same object.
    RequestAssemblyFactory requestAssembly =
        new RequestAssemblyFactory(
            this.bannerRendererProvider,
            coreModule.executor,
            this.requestFactory,
            this.settingsReader,
            this.mediaProvider,
            this.adsProvider,
            coreModule.userAgent,
            this.clockProvider,
            this.navigatorProvider,
            this.cookieStore,
            feedProvider
        );
    // viewSource is also the input of seedProvider. wrappedViewSource adds one more wrapper on top
    // before joining measurementSet.
    MultiFactory viewAssembly =
        new MultiFactory(9, consentProvider, requestAssembly, coreModule.userAgent, coreModule.context, viewFactory);
    MemoizedProvider viewSource =
        MemoizedProvider.wrap(new CombiningFactory(viewAssembly, coreModule.userAgent, 19));
    MemoizedProvider wrappedViewSource = MemoizedProvider.wrap(new WrappingFactory(viewSource, 21));
    // Counts 5 and 2: tokenProvider, pingProvider, schedulerProvider, viewportProvider and
    // wrappedViewSource are added; measurementSetter and messageSender go through addAll.
    SetProviderBuilder measurementSetBuilder = SetProvider.builder(5, 2);
    measurementSetBuilder.add(this.tokenProvider);
    measurementSetBuilder.add(pingProvider);
    measurementSetBuilder.add(this.schedulerProvider);
    measurementSetBuilder.addAll(measurementSetter);
    measurementSetBuilder.addAll(this.messageSender);
    measurementSetBuilder.add(viewportProvider);
    measurementSetBuilder.add(wrappedViewSource);
    SetProvider measurementSet = measurementSetBuilder.build();
    // Combines serviceModule with measurementSet. delayedRenderer and pipeline receive the result.
    this.measurementProvider =
        MemoizedProvider.wrap(new CombiningFactory(serviceModule, measurementSet, 3));
    // Used only as the first argument of renderer.
    ConfigFactory configFactory =
        new ConfigFactory(
            coreModule.application,
            coreModule.context,
            coreModule.executor,
            this.cookieStore,
            SharedFlags.DEFAULT,
            this.cacheFactory,
            this.storageProvider
        );
    SingleSourceFactory npaSetter = new SingleSourceFactory(coreModule.measurementConsent, 8);
    SingleSourceFactory inspectorDataSetter = new SingleSourceFactory(coreModule.inspectorSettings, 5);
    // Capacity 2 for two string-keyed setting handlers. The keys are plain strings, so a lookup
    // must match them exactly, and a repeated key in put would replace the earlier handler.
    LinkedHashMap primarySettings = CollectionUtils.newLinkedHashMap(2);
    primarySettings.put("setAppMeasurementNPA", npaSetter);
    primarySettings.put("setInspectorServerData", inspectorDataSetter);
    MapProvider primarySettingMap = new MapProvider(primarySettings);
    SingleSourceFactory cookieSetter = new SingleSourceFactory(this.clientProvider, 9);
    SingleSourceFactory browserSetter = new SingleSourceFactory(coreModule.browserSettings, 7);
    UserAgentFactory userAgent = coreModule.userAgent;
    // Both opt-out entries come from userAgent (1 and 2), but only urlOptOut is wrapped with
    // MemoizedProvider.wrap.
    MemoizedProvider urlOptOut = MemoizedProvider.wrap(new SingleSourceFactory(userAgent, 1));
    SingleSourceFactory verticalOptOut = new SingleSourceFactory(userAgent, 2);
    ContextFactory consentContext = coreModule.context;
    SingleSourceFactory consentConfigSetter = new SingleSourceFactory(consentContext, 6);
    SingleSourceFactory gestureSetter = new SingleSourceFactory(coreModule.inspectorSettings, 3);
    SingleSourceFactory testModeSetter = new SingleSourceFactory(coreModule.inspectorSettings, 10);
    // The only map value not built from a source. It always supplies Validation.defaultInstance.
    Provider privacyConsent = ConstantProvider.of(Validation.defaultInstance);
    SingleSourceFactory topicsInvoker = new SingleSourceFactory(this.strategyProvider, 4);
    // Nine puts follow, matching the builder size 9. Together with the two-entry primary map, this
    // gives settingHandlers eleven named handlers.
    MapProviderBuilder secondarySettingsBuilder = new MapProviderBuilder(9);
    secondarySettingsBuilder.put("setCookie", cookieSetter);
    secondarySettingsBuilder.put("setRenderInBrowser", browserSetter);
    secondarySettingsBuilder.put("contentUrlOptedOutSetting", urlOptOut);
    secondarySettingsBuilder.put("contentVerticalOptedOutSetting", verticalOptOut);
    secondarySettingsBuilder.put("setAppMeasurementConsentConfig", consentConfigSetter);
    secondarySettingsBuilder.put("setInspectorGesture", gestureSetter);
    secondarySettingsBuilder.put("setTestMode", testModeSetter);
    secondarySettingsBuilder.put("setPrivacyPreservingApiConsent", privacyConsent);
    secondarySettingsBuilder.put("invokeGetTopicsApiWithRecordObservation", topicsInvoker);
    MapProvider secondarySettingMap = secondarySettingsBuilder.build();
    SettingHandlersFactory settingHandlers = new SettingHandlersFactory(primarySettingMap, secondarySettingMap);
    // Local, consumed only by gmaSource.
    RequestHandlerFactory requestHandler =
        new RequestHandlerFactory(
            coreModule.mediationRegistry,
            coreModule.requestQueue,
            coreModule.appState,
            coreModule.timeSource
        );
    this.policyProvider =
        MemoizedProvider.wrap(
            new ModelModuleFactory(modelModule, this.preferencesProvider, 0)
        );
    // Shared by eventLoaderProvider, recursiveRenderer, pipelineLoader and pipeline.
    MemoizedProvider gmaSource =
        MemoizedProvider.wrap(
            new MultiFactory(
                gmaModule,
                coreModule.adConfig,
                requestHandler,
                this.policyProvider,
                coreModule.adapterRegistry
            )
        );
    // A fresh ModelValueFactory over modelModule with 1 is built inline, separate from the 0
    // instance in logInterceptor and the 2 instance used for recursiveValue.
    this.eventLoaderProvider =
        MemoizedProvider.wrap(
            new EventLoaderFactory(
                gmaSource,
                coreModule.executor,
                eventsPoster,
                coreModule.inspector,
                this.clientProvider,
                new ModelValueFactory(modelModule, 1),
                MemoizedProvider.wrap(NetworkDefaults.VALUE_FACTORY),
                coreModule.adConfig,
                coreModule.consentStore
            )
        );
    // Hands the component itself to the renderer factories below. Fields assigned after this
    // statement are set later in the same constructor, so a consumer that reads them through this
    // provider sees them only once construction has finished.
    InstanceProvider selfInstance = InstanceProvider.of(this);
    LinkedFactory selfClient = new LinkedFactory(this.clientProvider, selfInstance, 1);
    PairedFactory trackingPair = new PairedFactory(this.trackingProvider, coreModule.trackingStore, 14);
    // Registered under "RtbRendererBanner". It combines bannerRendererProvider, the ad loader, a
    // client linked to this component, and the tracking pair.
    CompositeFactory rtbRenderer =
        new CompositeFactory(
            (Provider) this.bannerRendererProvider,
            (Provider) coreModule.adLoader,
            (Provider) selfClient,
            (Provider) trackingPair,
            1
        );
    loaderStateProvider =
        MemoizedProvider.wrap(
            new TripleFactory(consentContext, coreModule.scheduledExecutor, this.cacheFactory, 0)
        );
    this.consentHolder = new ConsentHolderFactory(consentModule);
    // Needs consentHolder and loaderStateProvider, both built just above, plus networkProvider and
    // the parent's consent and cache stores.
    MemoizedProvider bannerSource =
        MemoizedProvider.wrap(
            new BannerSourceFactory(
                this.clientProvider,
                coreModule.consentStore,
                loaderStateProvider,
                coreModule.executor,
                this.networkProvider,
                this.consentHolder,
                coreModule.cacheStore
            )
        );
    MemoizedProvider bannerState =
        MemoizedProvider.wrap(new TripleFactory(this.clientProvider, coreModule.executor, this.cookieStore, 2));
    // One instance is shared by delayedRenderer and firstPartyRenderer, so both renderer entries
    // wrap the same loader.
    BannerLoaderFactory firstPartyLoader =
        new BannerLoaderFactory(
            selfInstance,
            this.clientProvider,
            coreModule.workerPool,
            bannerSource,
            this.cookieStore,
            bannerState
        );
    CompositeFactory delayedRenderer =
        new CompositeFactory(selfInstance, firstPartyLoader, this.measurementProvider, coreModule.scheduledExecutor);
    // cookieStore is the first argument, and delayedRenderer and firstPartyLoader are the two
    // alternatives the switch is built from.
    SwitchingFactory firstPartyRenderer =
        new SwitchingFactory(
            (Provider) this.cookieStore,
            (Provider) delayedRenderer,
            (Provider) firstPartyLoader,
            1
        );
    SingleSourceFactory switchSelector = new SingleSourceFactory(this.cookieStore, 13);
    // Each module gets a fresh factory with its own integer here (2, 1, 14, 3 and 1). These
    // instances are separate objects from the ones with other integers built elsewhere.
    ModelValueFactory recursiveValue = new ModelValueFactory(modelModule, 2);
    ListenerModuleFactory recursiveListener = new ListenerModuleFactory(listenerModule, 1);
    ServiceFactory recursiveService = new ServiceFactory(serviceModule, 14);
    IndexedFactory recursiveContext = new IndexedFactory(3, contextModule);
    MemoizedProvider recursiveConsent = MemoizedProvider.wrap(new ConsentModuleFactory(consentModule, 1));
    RecursiveRendererFactory recursiveRenderer =
        new RecursiveRendererFactory(
            coreModule.application,
            recursiveValue,
            recursiveListener,
            recursiveService,
            recursiveContext,
            this.consentHolder,
            this.versionInfo,
            recursiveConsent,
            gmaSource,
            this.policyProvider
        );
    ClientBoundFactory thirdPartyClient =
        new ClientBoundFactory(
            this.clientProvider,
            selfInstance,
            coreModule.workerPool,
            0
        );
    CompositeFactory thirdPartyRenderer =
        new CompositeFactory(
            (Provider) this.bannerRendererProvider,
            (Provider) coreModule.adLoader,
            (Provider) coreModule.thirdPartyLoader,
            (Provider) thirdPartyClient,
            16
        );
    // switchSelector, derived from cookieStore with 13, is paired with recursiveRenderer and
    // thirdPartyRenderer. Both alternatives are also registered on their own in the renderer map.
    SwitchingFactory rendererSwitcher =
        new SwitchingFactory(
            (Provider) switchSelector,
            (Provider) recursiveRenderer,
            (Provider) thirdPartyRenderer,
            2
        );
    ListenerModuleFactory customListener = new ListenerModuleFactory(listenerModule, 0);
    MultiFactory customRenderer =
        new MultiFactory(13, this.bannerRendererProvider, selfInstance, customListener, this.clientProvider, coreModule.adLoader);
    // Capacity 7 matches the seven puts. recursiveRenderer, thirdPartyRenderer and delayedRenderer
    // appear both as their own entries and inside a switcher, so each name maps to the same object
    // the switchers hold.
    LinkedHashMap renderers = CollectionUtils.newLinkedHashMap(7);
    renderers.put("RtbRendererBanner", rtbRenderer);
    renderers.put("FirstPartyRendererBanner", firstPartyRenderer);
    renderers.put("RecursiveRendererSwitcher", rendererSwitcher);
    renderers.put("ThirdPartyRendererBanner", thirdPartyRenderer);
    renderers.put("FirstPartyDelayBannerRenderer", delayedRenderer);
    renderers.put("CustomRenderer", customRenderer);
    renderers.put("RecursiveRendererBanner", recursiveRenderer);
    MapProvider rendererMap = new MapProvider(renderers);
    // Wraps the seven-entry map in IndexedFactory 2. pipelineLoader and pipeline both receive this
    // one wrapped registry.
    rendererRegistry = MemoizedProvider.wrap(new IndexedFactory(2, rendererMap));
    CompositeFactory pipelineLoader =
        new CompositeFactory(
            (Provider) coreModule.scheduledExecutor,
            (Provider) rendererRegistry,
            (Provider) gmaSource,
            (Provider) this.eventLoaderProvider,
            15
        );
    PipelineFactory pipeline =
        new PipelineFactory(
            coreModule.context,
            this.bannerRendererProvider,
            gmaSource,
            this.measurementProvider,
            this.eventLoaderProvider,
            coreModule.adapterRegistry,
            rendererRegistry,
            coreModule.scheduledExecutor,
            this.policyProvider,
            this.cacheFactory,
            pipelineLoader
        );
    SingleSourceFactory renderSignal = new SingleSourceFactory(this.renderProvider, 19);
    MemoizedProvider cacheSignal = MemoizedProvider.wrap(new SingleSourceFactory(this.cacheProvider, 25));
    // Counts 2 and 0 for the render and cache signals. The resulting signalSource is passed to
    // renderer.
    SetProviderBuilder signalSetBuilder = SetProvider.builder(2, 0);
    signalSetBuilder.add(renderSignal);
    signalSetBuilder.add(cacheSignal);
    SetProvider signalSet = signalSetBuilder.build();
    MemoizedProvider signalSource = MemoizedProvider.wrap(new SetBackedFactory(signalSet, 14));
    ContextFactory networkContext = coreModule.context;
    DependentFactory networkContextSource = new DependentFactory(networkContext, 12);
    DependentFactory clientInfoSource = new DependentFactory(coreModule.clientInfo, 13);
    // adRequestSource is shared: networkRequest and clientRequest both receive the same instance.
    MultiFactory adRequestSource =
        new MultiFactory(
            networkContext,
            coreModule.adRequest,
            clientInfoSource,
            coreModule.storageMonitor,
            coreModule.flagStore,
            8
        );
    MultiFactory networkRequest =
        new MultiFactory(networkContextSource, adRequestSource, coreModule.flagStore, networkContext, coreModule.executor);
    DependentFactory clientSource = new DependentFactory(this.clientProvider, 9);
    CombiningFactory clientRequest = new CombiningFactory(clientSource, adRequestSource, 14);
    BannerLoaderFactory networkLoader =
        new BannerLoaderFactory(
            networkContext,
            this.cookieStore,
            clientRequest,
            coreModule.scheduledExecutor,
            consentProvider,
            this.cacheFactory
        );
    // Capacity 1 for the single "Network" entry. This map goes into a ProviderMapProvider, a
    // different class from the MapProvider used for the renderer map.
    LinkedHashMap networkLoaders = CollectionUtils.newLinkedHashMap(1);
    networkLoaders.put("Network", networkLoader);
    ProviderMapProvider networkLoaderMap = new ProviderMapProvider(networkLoaders);
    SingleSourceFactory renderEvent = new SingleSourceFactory(this.renderProvider, 18);
    MemoizedProvider cacheEvent = MemoizedProvider.wrap(new SingleSourceFactory(this.cacheProvider, 27));
    MemoizedProvider stateLoader =
        MemoizedProvider.wrap(
            new BannerLoaderFactory(
                coreModule.context,
                this.cookieStore,
                coreModule.executor,
                coreModule.userAgent,
                coreModule.signalStore,
                coreModule.flagStore,
                1
            )
        );
    MemoizedProvider stateEvent = MemoizedProvider.wrap(new DerivedFactory(stateLoader, 26));
    MemoizedProvider pageEvent =
        MemoizedProvider.wrap(new PairedFactory(this.pageCacheProvider, this.timingProvider, 5));
    DependentFactory appEvent = new DependentFactory(this.eventProvider, 2);
    ServiceFactory serviceEvent = new ServiceFactory(serviceModule, 11);
    DependentFactory bannerEvent = new DependentFactory(this.bannerProvider, 8);
    PairedFactory gestureEvent = new PairedFactory(consentContext, coreModule.gestureStore, 10);
    MemoizedProvider gestureSource = MemoizedProvider.wrap(new IndexedFactory(12, gestureEvent));
    MemoizedProvider consentEvent = MemoizedProvider.wrap(new ConsentModuleFactory(consentModule, 0));
    // Counts 7 and 2: appEvent and serviceEvent are the two addAll contributions, and the other
    // seven are added.
    SetProviderBuilder eventSetBuilder = SetProvider.builder(7, 2);
    eventSetBuilder.add(renderEvent);
    eventSetBuilder.add(cacheEvent);
    eventSetBuilder.add(stateEvent);
    eventSetBuilder.add(pageEvent);
    eventSetBuilder.addAll(appEvent);
    eventSetBuilder.addAll(serviceEvent);
    eventSetBuilder.add(bannerEvent);
    eventSetBuilder.add(gestureSource);
    eventSetBuilder.add(consentEvent);
    SetProvider eventSet = eventSetBuilder.build();
    // One eventAggregate instance feeds both networkPipeline and eventReporter.
    SetBackedFactory eventAggregate = new SetBackedFactory(eventSet, 10);
    CombiningFactory networkPipeline = new CombiningFactory(networkLoaderMap, eventAggregate, 16);
    ContextFactory loaderContext = coreModule.context;
    // executorPair and signalPair are both PairedFactory(loaderContext, scheduledExecutor), with
    // 12 and 11 respectively. The trailing integer is their only difference.
    PairedFactory executorPair = new PairedFactory(loaderContext, coreModule.scheduledExecutor, 12);
    IndexedFactory executorSource = new IndexedFactory(13, executorPair);
    CombiningFactory bannerExecutor = new CombiningFactory(executorSource, this.bannerRendererProvider, 18);
    PairedFactory signalPair = new PairedFactory(loaderContext, coreModule.scheduledExecutor, 11);
    CompositeFactory signalComposite =
        new CompositeFactory(loaderContext, coreModule.primarySignals, coreModule.secondarySignals, clientInfoSource, 11);
    CombiningFactory signalCombination = new CombiningFactory(signalPair, signalComposite, 17);
    AggregateFactory eventReporter =
        new AggregateFactory(
            eventAggregate,
            signalCombination,
            this.bannerRendererProvider,
            this.cookieStore,
            coreModule.executor,
            coreModule.flagStore,
            this.cacheFactory,
            loaderContext
        );
    // Consumes the locals assembled above: configFactory, settingHandlers, pipeline, signalSource,
    // networkRequest, requestAssembly, networkPipeline, bannerExecutor and eventReporter. It must
    // therefore be built after all of them.
    renderer =
        MemoizedProvider.wrap(
            new RendererFactory(
                configFactory,
                this.cookieStore,
                this.bannerRendererProvider,
                settingHandlers,
                pipeline,
                signalSource,
                networkRequest,
                requestAssembly,
                networkPipeline,
                this.policyProvider,
                bannerExecutor,
                eventReporter
            )
        );
    // The remaining fields are simple single-source factories. They read eventProvider,
    // renderProvider, cacheProvider, sessionCacheProvider, bannerProvider, viewSource or
    // serviceModule, all assigned earlier, and none of them reads renderer.
    this.eventFactory =
        new DependentFactory(this.eventProvider, 0);
    // All five FlagFactory fields are built with false and differ only in their integer: 18, 19,
    // 20, 21, 22 and 23 across this and the later flags.
    this.enabledFlag = new FlagFactory(18, false);
    this.bridgeSetter = new SingleSourceFactory(this.renderProvider, 15);
    this.appSetter = new SingleSourceFactory(this.eventProvider, 28);
    this.tagSender = new ServiceFactory(serviceModule, 5);
    this.storeFactory = new ModelInstanceFactory(modelModule);
    this.contextSetter = new SingleSourceFactory(this.renderProvider, 14);
    this.scriptProvider =
        MemoizedProvider.wrap(new SingleSourceFactory(this.cacheProvider, 23));
    this.frameFactory = new DependentFactory(this.eventProvider, 4);
    this.reporter = new ServiceFactory(serviceModule, 1);
    this.titleSetter = new SingleSourceFactory(this.renderProvider, 16);
    this.navProvider =
        MemoizedProvider.wrap(new SingleSourceFactory(this.cacheProvider, 24));
    this.mediaFactory = new DependentFactory(this.eventProvider, 5);
    this.assetSender = new ServiceFactory(serviceModule, 4);
    this.logSender = new ServiceFactory(serviceModule, 10);
    this.debugFlag = new FlagFactory(21, false);
    this.testFlag = new FlagFactory(23, false);
    this.pixelSender = new ServiceFactory(serviceModule, 13);
    this.fetchProvider =
        MemoizedProvider.wrap(new SingleSourceFactory(this.renderProvider, 17));
    this.timerProvider =
        MemoizedProvider.wrap(new SingleSourceFactory(this.sessionCacheProvider, 20));
    this.levelProvider =
        MemoizedProvider.wrap(new SingleSourceFactory(this.cacheProvider, 26));
    // Same inputs as the pageEvent local (pageCacheProvider and timingProvider), distinguished
    // only by 6 versus 5.
    this.imageProvider =
        MemoizedProvider.wrap(new PairedFactory(this.pageCacheProvider, this.timingProvider, 6));
    this.seedProvider =
        MemoizedProvider.wrap(
            new DependentFactory(
                viewSource,
                14
            )
        );
    this.dataSender = new ServiceFactory(serviceModule, 9);
    // Counts 0 and 2: both entries are fresh factories contributed through addAll, one from
    // eventProvider with 3 and one from serviceModule with 12.
    SetProviderBuilder keySetBuilder = SetProvider.builder(0, 2);
    keySetBuilder.addAll(new DependentFactory(this.eventProvider, 3));
    keySetBuilder.addAll(new ServiceFactory(serviceModule, 12));
    SetProvider keySet = keySetBuilder.build();
    this.keyProvider =
        MemoizedProvider.wrap(
            new SetBackedFactory(keySet, 13)
        );
    this.beaconSender = new ServiceFactory(serviceModule, 0);
    this.noopHandler = new NoopFactory();
    this.pingSender = new ServiceFactory(serviceModule, 3);
    // lifecycleHolder and observerHolder are both built directly from contextModule, alongside
    // recursiveContext.
    this.lifecycleHolder = new LifecycleFactory(contextModule);
    this.eventSource = new DependentFactory(this.eventProvider, 1);
    this.auxiliarySender = new ServiceFactory(serviceModule, 6);
    this.fallbackFlag = new FlagFactory(19, false);
    this.dispatcherHolder = new DispatcherFactory(serviceModule);
    this.streamSender = new ServiceFactory(serviceModule, 7);
    this.stateFactory = new DependentFactory(this.bannerProvider, 7);
    this.observerHolder = new ObserverFactory(contextModule);
    // Count 0 and 1: a single ServiceFactory over serviceModule with 8 is the set's only
    // contribution.
    SetProviderBuilder idSetBuilder = SetProvider.builder(0, 1);
    idSetBuilder.addAll(new ServiceFactory(serviceModule, 8));
    SetProvider idSet = idSetBuilder.build();
    this.idProvider =
        MemoizedProvider.wrap(
            new SetBackedFactory(idSet, 7)
        );
    this.priorityFlag = new FlagFactory(22, false);
    this.limitFlag = new FlagFactory(20, false);
  }
}
