/*
 * Assembles a graph of provider and factory objects from a parent component, a host module, a
 * dependency module and three per-request inputs, and exposes selected nodes as public fields. All
 * wiring happens once in the constructor: each local or field is built from parameters,
 * parent-component providers and nodes created on earlier lines, so the statement order follows
 * the dependencies between nodes. The graph converges on rootComponent, whose twelve inputs
 * include the signals, handler, app-open, input, screen, request and network branches built above
 * it. After construction, resolveRoot reads rootComponent and casts the result, while getDefaults
 * and getContext read the host and dependency modules directly.
 */
package unnamed;

import java.util.LinkedHashMap;

/**
 * Subclass of ComponentBase that overrides resolveRoot, getDefaults and getContext; every field is
 * public and final, so callers read nodes such as scheduler or adapterRegistry straight off the
 * instance.
 */
public final class AppComponentGraph extends ComponentBase {
    /**
     * Field initializers run before the constructor body, so self already refers to this instance
     * when the wiring starts; it is the same object that InstanceProvider.wrap(this) later hands
     * to the component factories.
     */
    public final AppComponentGraph self = this;
    /**
     * component, dependencies and host are assigned before any other field; inside the constructor
     * the parameters are used directly, and after construction only the three overrides read these
     * fields.
     */
    public final ParentComponent component;
    public final DependencyModule dependencies;
    public final HostModule host;
    /**
     * The one CacheProvider of this graph; the same instance is passed to more than twenty
     * factories below, from pageLoader through networkAggregate and RootFactory.
     */
    public final CacheProvider cache;
    /**
     * Fields rendererFactory through launcher are set partway through the constructor because
     * later factories take them as inputs; rootComponent is set last of this group and feeds no
     * other node.
     */
    public final ScopedProvider rendererFactory;
    public final ScopedProvider pageLoader;
    public final ScopedProvider defaultSettings;
    public final ScopedProvider tokenProvider;
    public final ScopedProvider signalsProvider;
    public final ScopedProvider requestQueue;
    public final ScopedProvider scheduler;
    public final ScopedProvider adapterRegistry;
    public final ScopedProvider launcher;
    public final ScopedProvider rootComponent;
    /**
     * Fields from lazyHolder to storageFlags are assigned only after rootComponent and are not
     * inputs to any node built here; they expose further branches of the graph to code holding
     * this instance.
     */
    public final SingleFactory lazyHolder;
    /**
     * The six FlagFactory fields take only an integer: flags, networkFlags, storageFlags,
     * retryFlags, measurementFlags and batchFlags use 18, 19, 20, 21, 22 and 23, each value once.
     */
    public final FlagFactory flags;
    /**
     * flagsSource, adSettings, userSettings and consentProvider all wrap configEntry in a
     * HandlerFactory, with integers 15, 16, 14 and 17; only consentProvider is additionally
     * wrapped in ScopedProvider.
     */
    public final HandlerFactory flagsSource;
    public final HandlerFactory settingsProvider;
    /**
     * Every HostFactory field wraps the same host module and differs only in its integer: clock 5,
     * timer 4, worker 10, uiTimer 1, idleTimer 13, taskTimer 6, poolTimer 0, delayTimer 3.
     */
    public final HostFactory clock;
    /**
     * Built from the dependency module alone, like cache.
     */
    public final PolicyProvider policy;
    public final HandlerFactory adSettings;
    public final ScopedProvider lazyFactory;
    public final SingleFactory configHolder;
    public final HostFactory timer;
    public final HostFactory worker;
    public final HandlerFactory userSettings;
    /**
     * sessionProvider, lazyFactory and debugProvider are scoped HandlerFactory wrappers of
     * requestInput with integers 23, 24 and 26; the local handlers built from requestInput use 25
     * and 27, so 23 to 27 each appear once.
     */
    public final ScopedProvider sessionProvider;
    public final SingleFactory lazyConfig;
    public final HostFactory uiTimer;
    public final FlagFactory retryFlags;
    public final FlagFactory batchFlags;
    public final HostFactory idleTimer;
    public final ScopedProvider consentProvider;
    public final ScopedProvider eventProvider;
    public final ScopedProvider debugProvider;
    public final ScopedProvider analyticsProvider;
    public final SingleFactory lazyState;
    public final HostFactory taskTimer;
    public final FlagFactory networkFlags;
    public final ScopedProvider bidProvider;
    public final ScopedProvider mediationProvider;
    public final HostFactory poolTimer;
    /**
     * The only field constructed with no inputs at all.
     */
    public final EmptyRegistry emptyRegistry;
    public final HostFactory delayTimer;
    public final ScopedProvider inventoryProvider;
    public final FlagFactory measurementFlags;
    public final FlagFactory storageFlags;

    // Wires the providers of this component from the parent component and the given inputs.
    public AppComponentGraph(ParentComponent component, HostModule host, DependencyModule dependencies, RequestSettings requestSettings, RequestInfo requestInfo, SizeInfo sizeInfo) {
        this.component = component;
        this.dependencies = dependencies;
        this.host = host;
        // Must come before pageLoader, because Java rejects reading the blank final this.cache
        // before it is definitely assigned; the same rule fixes the position of every field read
        // later in the constructor.
        this.cache = new CacheProvider(dependencies);
        // rendererFactory comes from the parent's resources provider and is reused by
        // signalsFactory, pipeline, launcher, networkFactory, networkAggregate and appOpenFactory.
        this.rendererFactory = ScopedProvider.of(new ContextFactory(component.resourcesProvider, 7));
        this.pageLoader = ScopedProvider.of(new ModuleFactory(this.cache, 2));
        // coreFlags is a single shared instance; the same object feeds requestComposite,
        // signalsFactory, coreFlagSet, flagsAggregate, uiTriple and tokenSelector.
        FlagFactory coreFlags = CoreBindings.INSTANCE;
        CompositeFactory requestComposite = new CompositeFactory(component.packageProvider, component.storageProvider, this.cache, this.pageLoader, coreFlags);
        // requestBuilder is the scoped form of requestComposite; signalsFactory, listenerConsumer,
        // packageEntry and outputAggregate all receive this one wrapper rather than the bare
        // composite.
        ScopedProvider requestBuilder = ScopedProvider.of(requestComposite);
        // signalsFactory is not wrapped in ScopedProvider here; it becomes the first argument of
        // RootFactory.
        SignalsFactory signalsFactory = new SignalsFactory(component.clockInstance, component.contextProvider, component.executorProvider, this.cache, coreFlags, this.rendererFactory, requestBuilder);
        // contextBound is shared by launchSettings and RequestFactory.
        ContextBoundFactory contextBound = new ContextBoundFactory(component.contextProvider);
        this.defaultSettings = ScopedProvider.of(SettingsBindings.INSTANCE);
        // launchSettings combines context, contextBound, the executor, the launcher bindings and
        // defaultSettings; it feeds launchPair, requestInput and rendererChain.
        ScopedProvider launchSettings = ScopedProvider.of(new CompositeFactory(component.contextProvider, contextBound, component.executorProvider, LauncherBindings.INSTANCE, this.defaultSettings));
        ScopedProvider signalsBinding = ScopedProvider.of(SignalsBindings.INSTANCE);
        ScopedProvider rendererBinding = ScopedProvider.of(RendererBindings.INSTANCE);
        int defaultMapSize = ProviderMap.DEFAULT_SIZE;
        // LinkedHashMap keeps insertion order, so typeProviders iterates SIGNALS before RENDERER;
        // the initial size 2 matches the two puts.
        LinkedHashMap typeMap = CollectionUtils.newLinkedHashMap(2);
        typeMap.put(AdComponentType.SIGNALS, signalsBinding);
        typeMap.put(AdComponentType.RENDERER, rendererBinding);
        ProviderMap typeProviders = new ProviderMap(typeMap);
        PairFactory launchPair = new PairFactory(launchSettings, typeProviders, 12);
        // launchEntry nests launchPair in an IndexedFactory with index 11 and is later added to
        // entrySet as a collection provider, not a single one.
        ScopedProvider launchEntry = ScopedProvider.of(new IndexedFactory(11, launchPair));
        // builder(2, 0) matches two addProvider calls and no addCollectionProvider calls; every
        // ProviderSet builder in this constructor follows this pairing, first argument for single
        // providers, second for collection providers.
        ProviderSetBuilder listenerSetBuilder = ProviderSet.builder(2, 0);
        listenerSetBuilder.addProvider(ListenerBindings.INSTANCE);
        listenerSetBuilder.addProvider(EventBindings.INSTANCE);
        ProviderSet listenerSet = listenerSetBuilder.build();
        // listenerConsumer reads requestBuilder, listenerSet and the parent's config provider;
        // listenerEntry then pairs it with queueEntry in a FallbackFactory.
        ScopedProvider listenerConsumer = ScopedProvider.of(new SetConsumerFactory(requestBuilder, listenerSet, component.configProvider));
        ProviderSetBuilder queueSetBuilder = ProviderSet.builder(1, 0);
        queueSetBuilder.addProvider(QueueBindings.INSTANCE);
        ProviderSet queueSet = queueSetBuilder.build();
        // settingsEntry wraps defaultSettings and is shared by queueEntry and settingsStorage.
        ScopedProvider settingsEntry = ScopedProvider.of(new SingleFactory(this.defaultSettings, 10));
        ScopedProvider queueEntry = ScopedProvider.of(new DualFactory(queueSet, settingsEntry, 13));
        ScopedProvider listenerEntry = ScopedProvider.of(new FallbackFactory((DependencySource) listenerConsumer, queueEntry, 12));
        // adLoaderEntry pairs the parent's ad loader provider with its clock; SingleFactory
        // wrappers of it use integers 0 to 6 once each (lazyHolder 0, lazyState 1,
        // adLoaderNetworkEntry 2, adLoaderMediationEntry 3, lazyConfig 4, configHolder 5,
        // adLoaderWrapper 6), and two HandlerFactory wrappers use 28 and 29.
        ScopedProvider adLoaderEntry = ScopedProvider.of(new DualFactory(component.adLoaderProvider, component.clockInstance, 7));
        SingleFactory adLoaderWrapper = new SingleFactory(adLoaderEntry, 6);
        // taskBinding is shared by taskPair, taskComposite and networkFactory.
        ScopedProvider taskBinding = ScopedProvider.of(TaskBindings.INSTANCE);
        SingleFactory contextWrapper = new SingleFactory(component.contextProvider, 15);
        // executorFactory is built once and used both in optOutPair here and in taskComposite
        // further down.
        ExecutorFactory executorFactory = new ExecutorFactory(contextWrapper, component.idleProvider);
        PairFactory optOutPair = new PairFactory(executorFactory, component.optOutProvider, 20);
        PairFactory taskPair = new PairFactory(taskBinding, optOutPair, 21);
        ScopedProvider taskEntry = ScopedProvider.of(new IndexedFactory(14, taskPair));
        // entrySet mixes two single providers, listenerEntry and taskEntry, with two collection
        // providers, launchEntry and adLoaderWrapper, hence builder(2, 2).
        ProviderSetBuilder entrySetBuilder = ProviderSet.builder(2, 2);
        entrySetBuilder.addCollectionProvider(launchEntry);
        entrySetBuilder.addProvider(listenerEntry);
        entrySetBuilder.addCollectionProvider(adLoaderWrapper);
        entrySetBuilder.addProvider(taskEntry);
        ProviderSet entrySet = entrySetBuilder.build();
        SetBackedFactory entryFactory = new SetBackedFactory(entrySet, 22);
        // flaggedEntries combines the parent's flags provider with entryFactory and is passed to
        // tokenEntries, RequestFactory, rtbRenderer, thirdPartyRenderer, appOpenFactory,
        // flagsPair, networkAggregate and RootFactory.
        ScopedProvider flaggedEntries = ScopedProvider.of(new PairFactory(component.flagsProvider, entryFactory, 25));
        HandlerFactory npaHandler = new HandlerFactory(component.measurementProvider, 8);
        HandlerFactory serverDataHandler = new HandlerFactory(component.inspectorProvider, 5);
        LinkedHashMap measurementHandlers = CollectionUtils.newLinkedHashMap(2);
        // The string keys are stored verbatim; measurementHandlerMap keeps setAppMeasurementNPA
        // before setInspectorServerData.
        measurementHandlers.put("setAppMeasurementNPA", npaHandler);
        measurementHandlers.put("setInspectorServerData", serverDataHandler);
        ProviderMap measurementHandlerMap = new ProviderMap(measurementHandlers);
        // tokenProvider must be assigned before cookieHandler reads it on the next line;
        // tokenProvider and signalsProvider use the same ModuleValueFactory class with indices 1
        // and 0 and different second inputs.
        this.tokenProvider = ScopedProvider.of(new ModuleValueFactory(dependencies, component.contextProvider, 1));
        HandlerFactory cookieHandler = new HandlerFactory(this.tokenProvider, 9);
        HandlerFactory browserHandler = new HandlerFactory(component.browserProvider, 7);
        // contentUrlHandler is the only entry of handlerMap wrapped in ScopedProvider, and
        // privacyConsentHandler the only constant; the other seven entries are plain
        // HandlerFactory objects.
        ScopedProvider contentUrlHandler = ScopedProvider.of(new HandlerFactory(component.optOutProvider, 1));
        HandlerFactory contentVerticalHandler = new HandlerFactory(component.optOutProvider, 2);
        HandlerFactory consentConfigHandler = new HandlerFactory(component.contextProvider, 6);
        HandlerFactory gestureHandler = new HandlerFactory(component.inspectorProvider, 3);
        HandlerFactory testModeHandler = new HandlerFactory(component.inspectorProvider, 10);
        DependencySource privacyConsentHandler = ConstantProvider.of(Checks.DEFAULT_VALUE);
        // topicsFactory is built once and shared by topicsHandler and topicsSelector.
        TopicsFactory topicsFactory = new TopicsFactory(component.contextProvider);
        HandlerFactory topicsHandler = new HandlerFactory(topicsFactory, 4);
        // The builder is sized for nine entries, matching the nine put calls below.
        ProviderMapBuilder handlerBuilder = new ProviderMapBuilder(9);
        handlerBuilder.put("setCookie", cookieHandler);
        handlerBuilder.put("setRenderInBrowser", browserHandler);
        handlerBuilder.put("contentUrlOptedOutSetting", contentUrlHandler);
        handlerBuilder.put("contentVerticalOptedOutSetting", contentVerticalHandler);
        handlerBuilder.put("setAppMeasurementConsentConfig", consentConfigHandler);
        handlerBuilder.put("setInspectorGesture", gestureHandler);
        handlerBuilder.put("setTestMode", testModeHandler);
        handlerBuilder.put("setPrivacyPreservingApiConsent", privacyConsentHandler);
        handlerBuilder.put("invokeGetTopicsApiWithRecordObservation", topicsHandler);
        ProviderMap handlerMap = handlerBuilder.build();
        // handlerRegistry receives both maps, the two measurement handlers and the nine named
        // handlers, and is passed on to RootFactory.
        HandlerRegistryFactory handlerRegistry = new HandlerRegistryFactory(measurementHandlerMap, handlerMap);
        ServiceFactory serviceFactory = new ServiceFactory(component.serviceProvider, component.keyProvider, component.deviceProvider, component.gmsProvider);
        this.signalsProvider = ScopedProvider.of(new ModuleValueFactory(dependencies, this.pageLoader, 0));
        // requestSettings is passed in as received, while requestInfo and sizeInfo are first
        // wrapped with InstanceProvider.of; requestConfigEntry is reused by adapterRegistry,
        // recursiveRenderer, appOpenRenderer and appOpenFactory.
        CompositeFactory requestConfigComposite = new CompositeFactory(requestSettings, component.configProvider, serviceFactory, this.signalsProvider, component.cookieProvider);
        ScopedProvider requestConfigEntry = ScopedProvider.of(requestConfigComposite);
        // storageEntry feeds storageWrapper for the scheduler set and outputAggregate for the
        // pipeline set.
        ScopedProvider storageEntry = ScopedProvider.of(new DualFactory(component.contextProvider, component.storageProvider, 21));
        WrappingFactory storageWrapper = new WrappingFactory(storageEntry, 24);
        InstanceProvider requestInfoInstance = InstanceProvider.of(requestInfo);
        // requestInput joins launchSettings with the request info; five HandlerFactory wrappers
        // (integers 23 to 27) and requestInputWrapper carry it into the scheduler, input, network
        // and field branches.
        ScopedProvider requestInput = ScopedProvider.of(new InputFactory(launchSettings, requestInfoInstance, 0));
        ScopedProvider requestInputWrapper = ScopedProvider.of(new WrappingFactory(requestInput, 17));
        ScopedProvider packageEntry = ScopedProvider.of(new DualFactory(requestBuilder, component.packageProvider, 4));
        ScopedProvider settingsStorage = ScopedProvider.of(new TripleFactory(settingsEntry, component.gmsProvider, component.storageProvider, 3));
        // packageFallback, packageSettings and the analyticsProvider field all take packageEntry
        // and settingsStorage; they differ only in factory class or integer (11, 5 and 6).
        ScopedProvider packageFallback = ScopedProvider.of(new FallbackFactory((DependencySource) packageEntry, settingsStorage, 11));
        HandlerFactory adLoaderHandler = new HandlerFactory(adLoaderEntry, 29);
        HostFactory hostEntry = new HostFactory(host, 2);
        // requestQueue must be assigned before queueWrapper reads it; queueSingle later reads the
        // same field.
        this.requestQueue = ScopedProvider.of(new ConfigFactory(component.inspectorProvider, this.cache, this.pageLoader));
        WrappingFactory queueWrapper = new WrappingFactory(this.requestQueue, 20);
        TokenFactory tokenFactory = new TokenFactory(this.tokenProvider);
        // tokenFactory itself wraps tokenProvider, so tokenProvider reaches tokenEntry through
        // both of its arguments.
        ScopedProvider tokenEntry = ScopedProvider.of(new PairFactory(this.tokenProvider, tokenFactory, 15));
        ScopedProvider tokenEntries = ScopedProvider.of(new DualFactory(flaggedEntries, this.tokenProvider, 9));
        SingleFactory flagsEntry = new SingleFactory(component.flagsProvider, 23);
        ScopedProvider configStorage = ScopedProvider.of(new TripleFactory(component.configProvider, component.storageProvider, this.cache, 1));
        // configEntry uses the parent's config provider twice, directly and inside configStorage;
        // configQueue, the config-based field handlers and the input and network handlers all
        // build on it.
        ScopedProvider configEntry = ScopedProvider.of(new FallbackFactory((DependencySource) component.configProvider, configStorage, 1));
        QueueFactory configQueue = new QueueFactory(configEntry);
        // outputAggregate is the first of three AggregateFactory nodes, each taking eight inputs;
        // the others are flagsAggregate and networkAggregate.
        AggregateFactory outputAggregate = new AggregateFactory(component.contextProvider, configQueue, component.outputProvider, configEntry, storageEntry, this.cache, requestBuilder, component.appProvider);
        QuadFactory queueQuad = new QuadFactory(component.queueProvider, this.cache, component.contextProvider, component.activityProvider, 1);
        DualFactory configDual = new DualFactory(component.configProvider, this.cache, 15);
        // coreFlagSet holds only coreFlags and is shared by contextFlags and coreFlagSingle.
        ProviderSetBuilder coreFlagSetBuilder = ProviderSet.builder(1, 0);
        coreFlagSetBuilder.addProvider(coreFlags);
        ProviderSet coreFlagSet = coreFlagSetBuilder.build();
        DualFactory contextFlags = new DualFactory(component.contextProvider, coreFlagSet, 17);
        TripleFactory loggerTriple = new TripleFactory(component.loggerProvider, component.sessionProvider, component.adapterProvider, 4);
        SingleFactory tokenSingle = new SingleFactory(this.tokenProvider, 25);
        SingleFactory coreFlagSingle = new SingleFactory(coreFlagSet, 20);
        ModuleIndexedFactory moduleEntry = new ModuleIndexedFactory(dependencies, 0);
        IndexedFactory moduleIndexed = new IndexedFactory(15, moduleEntry);
        SingleFactory contextEntry = new SingleFactory(component.contextProvider, 24);
        TripleFactory tokenTriple = new TripleFactory(tokenFactory, tokenEntry, component.contextProvider, 8);
        SingleFactory requestInfoSingle = new SingleFactory(requestInfoInstance, 29);
        TripleFactory executorTriple = new TripleFactory(this.cache, component.executorProvider, component.storageProvider, 5);
        SingleFactory contextRecord = new SingleFactory(component.contextProvider, 22);
        ScopedProvider analyticsEntry = ScopedProvider.of(new DualFactory(component.analyticsProvider, component.contextProvider, 8));
        WrappingFactory analyticsWrapper = new WrappingFactory(analyticsEntry, 22);
        TripleFactory clientTriple = new TripleFactory(component.contextProvider, component.executorProvider, component.clientProvider, 10);
        ContextFactory contextSource = new ContextFactory(component.contextProvider, 1);
        ConstantFactory primaryConstant = new ConstantFactory(26);
        DualFactory timeDual = new DualFactory(component.timeProvider, component.contextProvider, 19);
        ConstantFactory secondaryConstant = new ConstantFactory(25);
        SingleFactory browserSingle = new SingleFactory(component.browserProvider, 28);
        SingleFactory activitySingle = new SingleFactory(component.activityProvider, 21);
        // loggerEntry is scoped once and passed to flagsAggregate and loggerDual, each of which
        // also receives the raw loggerProvider.
        ScopedProvider loggerEntry = ScopedProvider.of(new SingleFactory(component.loggerProvider, 17));
        AggregateFactory flagsAggregate = new AggregateFactory(component.flagsProvider, coreFlags, component.networkProvider, this.tokenProvider, this.cache, loggerEntry, component.loggerProvider, component.quotaProvider);
        ContextFactory contextDefaults = new ContextFactory(component.contextProvider, 0);
        // sizeInfo enters the graph only through sizeExtras in the pipeline set.
        InstanceProvider sizeInfoInstance = InstanceProvider.of(sizeInfo);
        ExtrasFactory sizeExtras = new ExtrasFactory(sizeInfoInstance, 2);
        DualFactory settingsDual = new DualFactory(this.defaultSettings, this.pageLoader, 18);
        TripleFactory uiTriple = new TripleFactory(component.uiProvider, this.cache, coreFlags, 7);
        SingleFactory inspectorSingle = new SingleFactory(component.inspectorProvider, 27);
        // The two SelectorFactory nodes take 0 and 1 as first argument and otherwise different
        // inputs; tokenSelector draws on tokenProvider, topicsSelector on topicsFactory.
        SelectorFactory tokenSelector = new SelectorFactory(0, this.tokenProvider, this.cache, component.clockInstance, component.flagsProvider, coreFlags);
        SingleFactory cacheSingle = new SingleFactory(this.cache, 26);
        TripleFactory activityTriple = new TripleFactory(component.contextProvider, component.activityProvider, component.flagsProvider, 6);
        DualFactory inventoryDual = new DualFactory(this.cache, component.inventoryProvider, 16);
        SingleFactory contextState = new SingleFactory(component.contextProvider, 19);
        TripleFactory contextExecutorTriple = new TripleFactory(component.contextProvider, this.cache, component.executorProvider, 9);
        ConstantFactory trailingConstant = new ConstantFactory(23);
        SelectorFactory topicsSelector = new SelectorFactory(1, component.flagsProvider, topicsFactory, this.cache, component.optOutProvider, component.contextProvider);
        // builder(37, 1): thirty-seven addProvider calls follow, plus one addCollectionProvider
        // for flagsEntry; adding or removing an entry means changing these counts to match.
        ProviderSetBuilder pipelineSetBuilder = ProviderSet.builder(37, 1);
        pipelineSetBuilder.addCollectionProvider(flagsEntry);
        pipelineSetBuilder.addProvider(outputAggregate);
        pipelineSetBuilder.addProvider(queueQuad);
        pipelineSetBuilder.addProvider(configDual);
        pipelineSetBuilder.addProvider(contextFlags);
        pipelineSetBuilder.addProvider(loggerTriple);
        pipelineSetBuilder.addProvider(tokenSingle);
        pipelineSetBuilder.addProvider(coreFlagSingle);
        pipelineSetBuilder.addProvider(moduleIndexed);
        pipelineSetBuilder.addProvider(contextEntry);
        pipelineSetBuilder.addProvider(tokenTriple);
        pipelineSetBuilder.addProvider(requestInfoSingle);
        pipelineSetBuilder.addProvider(executorTriple);
        pipelineSetBuilder.addProvider(contextRecord);
        pipelineSetBuilder.addProvider(analyticsWrapper);
        pipelineSetBuilder.addProvider(clientTriple);
        // queueProvider and signalSourceProvider from the parent go into the set directly, without
        // a local wrapper.
        pipelineSetBuilder.addProvider(component.queueProvider);
        pipelineSetBuilder.addProvider(contextSource);
        pipelineSetBuilder.addProvider(component.signalSourceProvider);
        pipelineSetBuilder.addProvider(primaryConstant);
        pipelineSetBuilder.addProvider(timeDual);
        pipelineSetBuilder.addProvider(secondaryConstant);
        pipelineSetBuilder.addProvider(browserSingle);
        pipelineSetBuilder.addProvider(activitySingle);
        pipelineSetBuilder.addProvider(flagsAggregate);
        pipelineSetBuilder.addProvider(contextDefaults);
        pipelineSetBuilder.addProvider(sizeExtras);
        pipelineSetBuilder.addProvider(settingsDual);
        pipelineSetBuilder.addProvider(uiTriple);
        pipelineSetBuilder.addProvider(inspectorSingle);
        pipelineSetBuilder.addProvider(tokenSelector);
        pipelineSetBuilder.addProvider(cacheSingle);
        pipelineSetBuilder.addProvider(activityTriple);
        pipelineSetBuilder.addProvider(inventoryDual);
        pipelineSetBuilder.addProvider(contextState);
        pipelineSetBuilder.addProvider(contextExecutorTriple);
        pipelineSetBuilder.addProvider(trailingConstant);
        pipelineSetBuilder.addProvider(topicsSelector);
        ProviderSet pipelineSet = pipelineSetBuilder.build();
        // pipeline is used only by RequestFactory.
        PipelineFactory pipeline = new PipelineFactory(component.contextProvider, pipelineSet, this.rendererFactory, component.deviceProvider);
        // appQuad feeds both appListener and the eventProvider field.
        ScopedProvider appQuad = ScopedProvider.of(new QuadFactory(component.configProvider, component.appProvider, this.cache, this.pageLoader, 0));
        ScopedProvider appListener = ScopedProvider.of(new ListenerFactory(appQuad, 14));
        ProviderSetBuilder appSetBuilder = ProviderSet.builder(0, 1);
        appSetBuilder.addCollectionProvider(appListener);
        ProviderSet appSet = appSetBuilder.build();
        ScopedProvider appEntries = ScopedProvider.of(new SetBackedFactory(appSet, 15));
        // requestFactory takes eleven inputs and is shared by taskComposite and RootFactory.
        RequestFactory requestFactory = new RequestFactory(flaggedEntries, component.executorProvider, tokenFactory, contextBound, tokenEntry, tokenEntries, component.optOutProvider, this.defaultSettings, pipeline, this.cache, appEntries);
        CompositeFactory taskComposite = new CompositeFactory(9, taskBinding, requestFactory, component.optOutProvider, component.contextProvider, executorFactory);
        // taskRequests feeds taskRequestWrapper for the scheduler set and the bidProvider field.
        ScopedProvider taskRequests = ScopedProvider.of(new PairFactory(taskComposite, component.optOutProvider, 19));
        ScopedProvider taskRequestWrapper = ScopedProvider.of(new WrappingFactory(taskRequests, 21));
        // Five single providers and two collection providers follow, hence builder(5, 2).
        ProviderSetBuilder schedulerSetBuilder = ProviderSet.builder(5, 2);
        schedulerSetBuilder.addProvider(storageWrapper);
        schedulerSetBuilder.addProvider(requestInputWrapper);
        schedulerSetBuilder.addProvider(packageFallback);
        schedulerSetBuilder.addCollectionProvider(adLoaderHandler);
        schedulerSetBuilder.addCollectionProvider(hostEntry);
        schedulerSetBuilder.addProvider(queueWrapper);
        schedulerSetBuilder.addProvider(taskRequestWrapper);
        ProviderSet schedulerSet = schedulerSetBuilder.build();
        // scheduler must be assigned before appOpenFactory reads this.scheduler further down.
        this.scheduler = ScopedProvider.of(new PairFactory(host, schedulerSet, 3));
        ModuleIndexedFactory loaderModuleEntry = new ModuleIndexedFactory(dependencies, 1);
        ScopedProvider paramBinding = ScopedProvider.of(ParamBindings.INSTANCE);
        // adapterRegistry must precede appOpenRenderer and appOpenFactory, which both read
        // this.adapterRegistry.
        this.adapterRegistry = ScopedProvider.of(new LoaderFactory(requestConfigEntry, component.executorProvider, configQueue, component.outputProvider, this.tokenProvider, loaderModuleEntry, paramBinding, component.configProvider, component.analyticsProvider));
        // selfInstance wraps this graph while the constructor is still running, so rootComponent
        // and the fields from lazyHolder onward are not yet set at this point; it goes to
        // rtbComponent, thirdPartyComponent and firstPartyRenderer.
        InstanceProvider selfInstance = InstanceProvider.wrap(this);
        ComponentFactory rtbComponent = new ComponentFactory(this.tokenProvider, selfInstance, 2);
        DualFactory loggerDual = new DualFactory(loggerEntry, component.loggerProvider, 14);
        RendererEntryFactory rtbRenderer = new RendererEntryFactory(flaggedEntries, component.orientationProvider, rtbComponent, loggerDual, 0);
        this.launcher = ScopedProvider.of(new TripleFactory(component.contextProvider, component.flagsProvider, this.rendererFactory, 0));
        HandlerFactory bridgeHandler = new HandlerFactory(component.bridgeProvider, 21);
        // rendererChain is scoped and becomes the fourth input of firstPartyRenderer; both use
        // RendererChainFactory with different argument lists.
        ScopedProvider rendererChain = ScopedProvider.of(new RendererChainFactory(this.tokenProvider, component.analyticsProvider, this.launcher, component.executorProvider, launchSettings, bridgeHandler, component.eventProvider));
        RendererChainFactory firstPartyRenderer = new RendererChainFactory(selfInstance, this.tokenProvider, component.handlerProvider, rendererChain, this.cache, component.executorProvider, component.eventProvider);
        ModuleIndexedFactory recursiveModuleEntry = new ModuleIndexedFactory(dependencies, 2);
        HostFactory recursiveHostEntry = new HostFactory(host, 14);
        CompositeFactory recursiveRenderer = new CompositeFactory(component.clockInstance, recursiveModuleEntry, recursiveHostEntry, requestConfigEntry, this.signalsProvider);
        ComponentFactory thirdPartyComponent = new ComponentFactory(this.tokenProvider, selfInstance, 1);
        RendererEntryFactory thirdPartyRenderer = new RendererEntryFactory((DependencySource) flaggedEntries, (DependencySource) component.orientationProvider, (DependencySource) component.webProvider, (DependencySource) thirdPartyComponent, 16);
        // Four renderer entries keyed by string names and kept in put order; the values are of
        // mixed classes, a RendererChainFactory, a CompositeFactory and two RendererEntryFactory
        // objects.
        LinkedHashMap rendererMap = CollectionUtils.newLinkedHashMap(4);
        rendererMap.put("RtbRendererAppOpenInterstitial", rtbRenderer);
        rendererMap.put("FirstPartyRendererAppOpenInterstitial", firstPartyRenderer);
        rendererMap.put("RecursiveRendererAppOpenInterstitial", recursiveRenderer);
        rendererMap.put("ThirdPartyRendererAppOpenInterstitial", thirdPartyRenderer);
        ProviderMap rendererProviders = new ProviderMap(rendererMap);
        // rendererSelector indexes the renderer map and is shared by appOpenRenderer and
        // appOpenFactory.
        ScopedProvider rendererSelector = ScopedProvider.of(new IndexedFactory(2, rendererProviders));
        RendererEntryFactory appOpenRenderer = new RendererEntryFactory((DependencySource) component.flagsProvider, (DependencySource) rendererSelector, (DependencySource) requestConfigEntry, (DependencySource) this.adapterRegistry, 15);
        // appOpenFactory takes eleven inputs, including scheduler, adapterRegistry and
        // appOpenRenderer, and becomes an argument of RootFactory.
        AppOpenFactory appOpenFactory = new AppOpenFactory(component.contextProvider, flaggedEntries, requestConfigEntry, this.scheduler, this.adapterRegistry, component.cookieProvider, rendererSelector, component.flagsProvider, this.signalsProvider, this.rendererFactory, appOpenRenderer);
        HandlerFactory configInputHandler = new HandlerFactory(configEntry, 19);
        ScopedProvider requestInputHandler = ScopedProvider.of(new HandlerFactory(requestInput, 25));
        ProviderSetBuilder inputSetBuilder = ProviderSet.builder(2, 0);
        inputSetBuilder.addProvider(configInputHandler);
        inputSetBuilder.addProvider(requestInputHandler);
        ProviderSet inputSet = inputSetBuilder.build();
        ScopedProvider inputEntries = ScopedProvider.of(new SetBackedFactory(inputSet, 14));
        SingleFactory contextHolder = new SingleFactory(component.contextProvider, 12);
        SingleFactory displaySingle = new SingleFactory(component.displayProvider, 13);
        // screenComposite is built once and used by both screenEntry and tokenScreenPair;
        // displaySingle is reused by versionEntry.
        CompositeFactory screenComposite = new CompositeFactory(component.contextProvider, component.screenProvider, displaySingle, component.zoneProvider, component.resourcesProvider, 8);
        CompositeFactory screenEntry = new CompositeFactory(contextHolder, screenComposite, component.resourcesProvider, component.contextProvider, component.executorProvider);
        SingleFactory networkTokenEntry = new SingleFactory(this.tokenProvider, 9);
        PairFactory tokenScreenPair = new PairFactory(networkTokenEntry, screenComposite, 14);
        NetworkFactory networkFactory = new NetworkFactory(component.contextProvider, this.cache, tokenScreenPair, component.flagsProvider, taskBinding, this.rendererFactory);
        LinkedHashMap networkMap = CollectionUtils.newLinkedHashMap(1);
        networkMap.put("Network", networkFactory);
        // The network map has a single key and, unlike the other maps here, is wrapped in
        // LazyProviderMap.
        LazyProviderMap networkProviders = new LazyProviderMap(networkMap);
        HandlerFactory configNetworkHandler = new HandlerFactory(configEntry, 18);
        ScopedProvider requestNetworkHandler = ScopedProvider.of(new HandlerFactory(requestInput, 27));
        // Each ParentComponent.contextOf call stores its result in its own local; six such locals
        // are created, one per consumer.
        ContextProvider sessionContext = ParentComponent.contextOf(component);
        // sessionNetwork uses the seven-argument NetworkFactory form ending in 1, distinct from
        // the six-argument networkFactory above; it reaches the network set through
        // sessionListener.
        ScopedProvider sessionNetwork = ScopedProvider.of(new NetworkFactory(sessionContext, this.cache, component.executorProvider, component.optOutProvider, component.sessionProvider, component.resourcesProvider, 1));
        ScopedProvider sessionListener = ScopedProvider.of(new ListenerFactory(sessionNetwork, 26));
        ScopedProvider packageSettings = ScopedProvider.of(new DualFactory(packageEntry, settingsStorage, 5));
        SingleFactory adLoaderNetworkEntry = new SingleFactory(adLoaderEntry, 2);
        HostFactory networkHostEntry = new HostFactory(host, 11);
        SingleFactory queueSingle = new SingleFactory(this.requestQueue, 8);
        ContextProvider timeContext = ParentComponent.contextOf(component);
        DualFactory timeContextDual = new DualFactory(timeContext, component.timeProvider, 10);
        ScopedProvider timeEntry = ScopedProvider.of(new IndexedFactory(12, timeContextDual));
        // Six single providers and two collection providers follow, hence builder(6, 2).
        ProviderSetBuilder networkSetBuilder = ProviderSet.builder(6, 2);
        networkSetBuilder.addProvider(configNetworkHandler);
        networkSetBuilder.addProvider(requestNetworkHandler);
        networkSetBuilder.addProvider(sessionListener);
        networkSetBuilder.addProvider(packageSettings);
        networkSetBuilder.addCollectionProvider(adLoaderNetworkEntry);
        networkSetBuilder.addCollectionProvider(networkHostEntry);
        networkSetBuilder.addProvider(queueSingle);
        networkSetBuilder.addProvider(timeEntry);
        ProviderSet networkSet = networkSetBuilder.build();
        // networkEntries is shared by networkPair and networkAggregate.
        SetBackedFactory networkEntries = new SetBackedFactory(networkSet, 10);
        PairFactory networkPair = new PairFactory(networkProviders, networkEntries, 16);
        ContextProvider flagsContext = ParentComponent.contextOf(component);
        DualFactory flagsContextDual = new DualFactory(flagsContext, component.flagsProvider, 12);
        IndexedFactory flagsIndexed = new IndexedFactory(13, flagsContextDual);
        PairFactory flagsPair = new PairFactory(flagsIndexed, flaggedEntries, 18);
        ContextProvider versionContext = ParentComponent.contextOf(component);
        DualFactory versionDual = new DualFactory(versionContext, component.flagsProvider, 11);
        ContextProvider buildContext = ParentComponent.contextOf(component);
        RendererEntryFactory versionEntry = new RendererEntryFactory(buildContext, component.versionProvider, component.buildProvider, displaySingle, 11);
        PairFactory versionPair = new PairFactory(versionDual, versionEntry, 17);
        ContextProvider aggregateContext = ParentComponent.contextOf(component);
        AggregateFactory networkAggregate = new AggregateFactory(networkEntries, versionPair, flaggedEntries, this.cache, component.executorProvider, component.resourcesProvider, this.rendererFactory, aggregateContext);
        // rootComponent is assigned only after every branch it needs exists; resolveRoot reads
        // nothing else.
        this.rootComponent = ScopedProvider.of(new RootFactory(signalsFactory, this.cache, flaggedEntries, handlerRegistry, appOpenFactory, inputEntries, screenEntry, requestFactory, networkPair, this.signalsProvider, flagsPair, networkAggregate));
        this.lazyHolder = new SingleFactory(adLoaderEntry, 0);
        this.flags = new FlagFactory(18);
        this.flagsSource = new HandlerFactory(configEntry, 15);
        this.settingsProvider = new HandlerFactory(adLoaderEntry, 28);
        this.clock = new HostFactory(host, 5);
        this.policy = new PolicyProvider(dependencies);
        this.adSettings = new HandlerFactory(configEntry, 16);
        this.lazyFactory = ScopedProvider.of(new HandlerFactory(requestInput, 24));
        this.configHolder = new SingleFactory(adLoaderEntry, 5);
        this.timer = new HostFactory(host, 4);
        this.worker = new HostFactory(host, 10);
        this.userSettings = new HandlerFactory(configEntry, 14);
        this.sessionProvider = ScopedProvider.of(new HandlerFactory(requestInput, 23));
        this.lazyConfig = new SingleFactory(adLoaderEntry, 4);
        this.uiTimer = new HostFactory(host, 1);
        this.retryFlags = new FlagFactory(21);
        this.batchFlags = new FlagFactory(23);
        this.idleTimer = new HostFactory(host, 13);
        this.consentProvider = ScopedProvider.of(new HandlerFactory(configEntry, 17));
        this.eventProvider = ScopedProvider.of(new HandlerFactory(appQuad, 20));
        this.debugProvider = ScopedProvider.of(new HandlerFactory(requestInput, 26));
        // analyticsProvider is a separate scoped node from packageSettings although both wrap the
        // same two inputs; only the integer differs, 6 versus 5.
        this.analyticsProvider = ScopedProvider.of(new DualFactory(packageEntry, settingsStorage, 6));
        this.lazyState = new SingleFactory(adLoaderEntry, 1);
        this.taskTimer = new HostFactory(host, 6);
        this.networkFlags = new FlagFactory(19);
        this.bidProvider = ScopedProvider.of(new SingleFactory(taskRequests, 14));
        // mediationSet and inventorySet hold only collection providers, hence builder(0, 2) here
        // and builder(0, 1) for inventory.
        SingleFactory adLoaderMediationEntry = new SingleFactory(adLoaderEntry, 3);
        HostFactory mediationHostEntry = new HostFactory(host, 12);
        ProviderSetBuilder mediationSetBuilder = ProviderSet.builder(0, 2);
        mediationSetBuilder.addCollectionProvider(adLoaderMediationEntry);
        mediationSetBuilder.addCollectionProvider(mediationHostEntry);
        ProviderSet mediationSet = mediationSetBuilder.build();
        this.mediationProvider = ScopedProvider.of(new SetBackedFactory(mediationSet, 13));
        this.poolTimer = new HostFactory(host, 0);
        this.emptyRegistry = new EmptyRegistry();
        this.delayTimer = new HostFactory(host, 3);
        HostFactory inventoryHostEntry = new HostFactory(host, 8);
        ProviderSetBuilder inventorySetBuilder = ProviderSet.builder(0, 1);
        inventorySetBuilder.addCollectionProvider(inventoryHostEntry);
        ProviderSet inventorySet = inventorySetBuilder.build();
        this.inventoryProvider = ScopedProvider.of(new SetBackedFactory(inventorySet, 7));
        this.measurementFlags = new FlagFactory(22);
        this.storageFlags = new FlagFactory(20);
    }

    /**
     * Returns whatever rootComponent yields, cast to AppOpenLoader; a value of another type would
     * raise ClassCastException at this cast.
     */
    @Override
    public final AppOpenLoader resolveRoot() {
        return (AppOpenLoader) rootComponent.get();
    }

    /**
     * Reads host.defaults at call time rather than copying it during construction.
     */
    @Override
    public final HostDefaults getDefaults() {
        return host.defaults;
    }

    /**
     * Reads the context from the dependency module on each call and passes it through
     * Checks.checkNotNull before returning it.
     */
    @Override
    public final ComponentContext getContext() {
        ComponentContext context = dependencies.context;
        Checks.checkNotNull(context);
        return context;
    }
}
