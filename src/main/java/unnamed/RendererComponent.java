/*
 * Builds a renderer-scoped graph of provider objects in one constructor. It reads bindings exposed
 * by the parent component and by the constructor arguments, wraps them in factory objects and
 * stores the results in public final fields. The graph is composed bottom-up. The clock and
 * registry come first, then the signal, settings and gate sets, then the request pipeline,
 * uploader, renderer registry and renderer host. Last is lazyMainRuntime, which takes many of
 * these as inputs. Many intermediate objects stay local and reach other code only through the
 * objects that hold them. Order matters because each step reads fields assigned above it, and the
 * class declares no methods of its own.
 */
package unnamed;

import java.util.LinkedHashMap;

/**
 * Renderer-scoped component that builds its provider graph from the parent component's bindings.
 */
public final class RendererComponent extends ComponentBase {

	/**
	 * Assigned by a field initializer, which Java runs after the superclass constructor and before
	 * the constructor body, so it already refers to this instance while the body wires the rest.
	 */
	public final RendererComponent selfRef = this;
	/**
	 * Source of most shared bindings the constructor reads, such as primarySource, taskSource,
	 * hostSource, contextModule and the many other source fields.
	 */
	public final ParentComponent parent;
	/**
	 * Kept as given and also handed to the TaskAdapter and to the WrappingFactory used by both
	 * native renderer factories, so one lock object reaches all of them.
	 */
	public final TaskLock taskLock;
	/**
	 * Built from dependencies at the very start because the registry, request pipeline, catalog
	 * engine, network bindings, signal aggregator and main runtime all receive this one instance.
	 */
	public final ClockHolder clockHolder;
	public final CachedProvider lazyPrimary;
	public final CachedProvider lazyClock;
	public final CachedProvider lazyRegistry;
	public final RendererFactory rendererFactory;
	/**
	 * Built over the context module; both the settings binding and the request pipeline take this
	 * same instance.
	 */
	public final BridgeFactory bridge;
	public final CachedProvider lazyCounter;
	public final CachedProvider lazySettings;
	public final CachedProvider lazySignals;
	public final CachedProvider lazyRenderer;
	public final CachedProvider lazyBatch;
	public final CachedProvider lazyGate;
	public final ProviderSet featureSet;
	public final CachedProvider lazyTimer;
	public final CachedProvider lazyLoader;
	public final CachedProvider lazyCache;
	public final HolderFactory cacheHolder;
	public final CachedProvider lazyCodec;
	public final StreamFactory streamFactory;
	public final CachedProvider lazyScheduler;
	public final CachedProvider lazyHost;
	public final SettingFactory measurementProvider;
	public final SettingFactory inspectorProvider;
	public final ProviderMap optionMap;
	public final CachedProvider lazyClientInfo;
	public final SettingFactory cookieProvider;
	public final SettingFactory renderInBrowserProvider;
	public final CachedProvider lazyOptOut;
	public final SettingFactory verticalOptOutProvider;
	public final SettingFactory consentConfigProvider;
	public final SettingFactory gestureProvider;
	public final SettingFactory testModeProvider;
	public final ValueProvider consentApiSetting;
	public final TopicsSource topicsSource;
	public final SettingFactory topicsProvider;
	public final SettingsMap settingsMap;
	public final AppConfig appConfig;
	public final CachedProvider lazyRequestInfo;
	public final CachedProvider lazyDispatcher;
	public final CachedProvider lazyDataSource;
	public final SourceViewFactory lazyOrderedSource;
	public final InstanceProvider contextHolder;
	public final CachedProvider lazyPreferences;
	public final CachedProvider lazyHeartbeat;
	public final CachedProvider lazyNetwork;
	public final CachedProvider lazyAuth;
	public final CachedProvider lazyTokenStore;
	public final SettingFactory tracker;
	public final ClientSinkFactory eventSink;
	public final CachedProvider lazySession;
	public final SourceViewFactory lazySessionView;
	public final IdResolver idResolver;
	public final CachedProvider lazyIdentity;
	public final CachedProvider lazyBeacon;
	public final HolderFactory pendingAction;
	public final AdapterFactory adapterFactory;
	public final ConfigGateway configGateway;
	/**
	 * A TaskAdapter over taskLock, used both wrapped in lazyAdapter and unwrapped as the last
	 * input of the renderer registry.
	 */
	public final TaskAdapter adapter;
	public final WrappingFactory lazyAdapter;
	public final GateFactory gateFactory;
	public final CachedProvider lazyRouter;
	public final RouterHolder routerHolder;
	public final Aggregator aggregator;
	public final Resolver resolver;
	public final PairFactory lazyBridge;
	public final PairFactory lazyFallback;
	public final TripleFactory lazyStatus;
	public final HolderFactory statusHolder;
	public final HolderFactory timeoutHolder;
	public final WrappingFactory lazyPolicy;
	public final HolderFactory policyHolder;
	public final TripleFactory lazyLogger;
	public final HolderFactory loggerHolder;
	public final TripleFactory lazyMetrics;
	public final HolderFactory metricsHolder;
	public final SourceViewFactory lazyReporter;
	public final TripleFactory lazyErrors;
	public final NotifierFactory lazyNotifier;
	public final FlagsFactory lazyFlags;
	public final PairFactory lazyEvents;
	public final FlagsFactory flagsHolder;
	public final HolderFactory pendingRequest;
	public final HolderFactory pendingResponse;
	public final CachedProvider lazyCompressor;
	public final Aggregator compressorAggregator;
	public final CachedProvider lazyUploader;
	public final CachedProvider lazyCrypto;
	public final CachedProvider lazyKeys;
	public final CachedProvider lazyCatalog;
	public final CachedProvider lazyMainRuntime;
	public final HolderFactory sessionHolder;
	public final FlagValue flagDefault;
	public final SettingFactory clientProvider;
	public final SettingFactory deviceProvider;
	public final ClientSinkFactory configSink;
	public final Sanitizer sanitizer;
	public final SettingFactory userProvider;
	public final CachedProvider lazyTokens;
	public final HolderFactory tokenHolder;
	public final ClientSinkFactory diagnosticsSink;
	public final SettingFactory locationProvider;
	public final CachedProvider lazyLocation;
	public final HolderFactory localeHolder;
	public final ClientSinkFactory analyticsSink;
	public final ClientSinkFactory crashSink;
	public final FlagValue retryPolicy;
	public final FlagValue backoffPolicy;
	public final ClientSinkFactory logSink;
	public final CachedProvider lazyVisitor;
	public final CachedProvider lazyIdentityMap;
	public final CachedProvider lazyAudience;
	public final CachedProvider lazyPublisher;
	public final HolderFactory publisherHolder;
	public final ClientSinkFactory eventBus;
	public final FlagValue limitPolicy;
	public final CachedProvider lazyQueue;
	public final CachedProvider lazyFlush;
	public final ClientSinkFactory outboundSink;
	public final ClockSource clockSource;
	public final ClientSinkFactory inboundSink;
	public final ThreadHelper threadHelper;
	public final ClientSinkFactory storageSink;
	public final HolderFactory storageHolder;
	public final FlagValue timeoutPolicy;
	public final CachedProvider lazyArchive;

	/**
	 * config reaches only ConfigGateway, rendererContext only contextHolder, listenerContext only
	 * the handler set's ListenerFactory, and dispatcherConfig only the dispatcher; dependencies
	 * and clientSource feed many factories.
	 */
	public RendererComponent(ParentComponent parent, RendererConfig config, TaskLock taskLock, ClientSource clientSource, RendererDependencies dependencies, DispatcherConfig dispatcherConfig, RendererContext rendererContext, ListenerContext listenerContext) {
		this.parent = parent;
		this.taskLock = taskLock;
		this.clockHolder = new ClockHolder(dependencies);
		// The unwrapped primary source stays in a local because the layout, network status and
		// signal aggregator factories further down take it directly, alongside the wrapped
		// lazyPrimary.
		CachedProvider rawPrimary = parent.primarySource;
		this.lazyPrimary = CachedProvider.wrap(new NotifierFactory(rawPrimary, 7));
		ClockHolder clock = this.clockHolder;
		// Must precede lazyRegistry, whose CompositeFactory takes both the ClockHolder and this
		// provider; if the two assignments swapped, this.lazyClock would still be null when read.
		this.lazyClock = CachedProvider.wrap(new ClockFactory(clock, 2));
		CachedProvider featureSrc = parent.featureSource;
		SharedBinding sharedBinding = parent.sharedBinding;
		// One FlagValue object is shared by the registry, rendererFactory, the third gate set, the
		// compressor aggregator, the update factory and the client request factory.
		FlagValue defaultFlag = RegistryFlags.DEFAULT;
		this.lazyRegistry = CachedProvider.wrap(new CompositeFactory(featureSrc, sharedBinding, clock, this.lazyClock, defaultFlag));
		InstanceProvider appInstance = parent.appInstance;
		ContextModule contextModule = parent.contextModule;
		EnvironmentModule environment = parent.environmentModule;
		// Takes lazyPrimary and lazyRegistry, so it can only be built once both are assigned; it
		// stays unwrapped and later becomes the first input of the main runtime factory.
		this.rendererFactory = new RendererFactory(appInstance, contextModule, environment, clock, defaultFlag, this.lazyPrimary, this.lazyRegistry);
		this.bridge = new BridgeFactory(contextModule);
		this.lazyCounter = CachedProvider.wrap(CounterFactory.INSTANCE);
		FlagValue settingsFlag = SettingsFlags.DEFAULT;
		// Combines the context module, the bridge just built, the environment module, the settings
		// flag and the counter; lazyBatch, lazyPreferences, the catalog and the first-party
		// renderer factory all reuse it.
		this.lazySettings = CachedProvider.wrap(new CompositeFactory(contextModule, this.bridge, environment, settingsFlag, this.lazyCounter));
		this.lazySignals = CachedProvider.wrap(SignalsFactory.INSTANCE);
		this.lazyRenderer = CachedProvider.wrap(RendererSignalFactory.INSTANCE);
		int mapSizeHint = ProviderMap.sizeHint;
		// A LinkedHashMap sized for its two entries, so iteration follows insertion order, SIGNALS
		// then RENDERER; each provider passes through Checks.notNull before it is stored.
		LinkedHashMap signalMap = MapUtil.newLinkedMap(2);
		CachedProvider signalsProvider = this.lazySignals;
		Checks.notNull(signalsProvider, "provider");
		signalMap.put(SignalKey.SIGNALS, signalsProvider);
		CachedProvider rendererProvider = this.lazyRenderer;
		Checks.notNull(rendererProvider, "provider");
		signalMap.put(SignalKey.RENDERER, rendererProvider);
		ProviderMap signalsMap = new ProviderMap(signalMap);
		// lazyBatch is the settings binding combined with the two-entry signal map through a
		// CallFactory and wrapped once more; the second gate set takes it through addAll rather
		// than add.
		CallFactory signalsCall = new CallFactory(this.lazySettings, signalsMap, 12);
		this.lazyBatch = CachedProvider.wrap(new WrappingFactory(11, signalsCall));
		// In every builder here, the first argument equals the number of add calls that follow and
		// the second the number of addAll calls. For example, builder(2, 2) below gets two adds
		// and two addAlls, and the handler set's builder(39, 1) gets thirty-nine adds and one
		// addAll. Keep them matching when entries change.
		ProviderSetBuilder builder1 = ProviderSet.builder(2, 0);
		builder1.add(DefaultGate.INSTANCE);
		builder1.add(FallbackGate.INSTANCE);
		ProviderSet gateSet1 = builder1.build();
		CachedProvider taskSource = parent.taskSource;
		// Reads the registry, the two-member default/fallback gate set and the parent's task
		// source; lazyLoader then takes this binding as its value source.
		this.lazyGate = CachedProvider.wrap(new GateFactory(this.lazyRegistry, gateSet1, taskSource));
		ProviderSetBuilder builder2 = ProviderSet.builder(1, 0);
		builder2.add(FeatureEntry.INSTANCE);
		// The only ProviderSet kept as a field; its single FeatureEntry is paired with lazyTimer
		// to form the provider lazyLoader loads from.
		this.featureSet = builder2.build();
		// The timer over the counter feeds both the feature pair provider and lazyAuth.
		this.lazyTimer = CachedProvider.wrap(new HolderFactory(this.lazyCounter, 10));
		CachedProvider pairProvider = CachedProvider.wrap(new PairFactory(this.featureSet, this.lazyTimer, 13));
		this.lazyLoader = CachedProvider.wrap(new LoaderFactory((ValueProvider) this.lazyGate, pairProvider, 12));
		CachedProvider cacheSource = parent.cacheSource;
		// Pairs parent.cacheSource with the app instance. cacheHolder, tracker, deviceProvider,
		// the signal and flush sets and several holder fields all start from this one provider,
		// each with its own integer.
		this.lazyCache = CachedProvider.wrap(new PairFactory(cacheSource, appInstance, 7));
		this.cacheHolder = new HolderFactory(this.lazyCache, 6);
		this.lazyCodec = CachedProvider.wrap(CodecFactory.INSTANCE);
		HolderFactory streamHolder = new HolderFactory(contextModule, 15);
		CachedProvider streamSource = parent.streamSource;
		// This StreamFactory instance goes into the scheduler call chain here and into the
		// pipeline CompositeFactory later, so both share it.
		this.streamFactory = new StreamFactory(streamHolder, streamSource);
		PreferenceModule preferences = parent.preferenceModule;
		// The scheduler chain nests call2 (stream factory with preferences) inside call3 (codec),
		// and WrappingFactory then wraps call3.
		CallFactory call2 = new CallFactory(this.streamFactory, preferences, 20);
		CallFactory call3 = new CallFactory(this.lazyCodec, call2, 21);
		this.lazyScheduler = CachedProvider.wrap(new WrappingFactory(14, call3));
		ProviderSetBuilder builder3 = ProviderSet.builder(2, 2);
		builder3.addAll(this.lazyBatch);
		builder3.add(this.lazyLoader);
		builder3.addAll(this.cacheHolder);
		builder3.add(this.lazyScheduler);
		ProviderSet gateSet2 = builder3.build();
		// gateSet2 reaches lazyHost only through this SetWrapperFactory. lazyHost in turn feeds
		// lazyBeacon, both adapter renderers, the renderer host, the request pipeline, hostCall,
		// the signal aggregator and the main runtime.
		SetWrapperFactory setWrapper = new SetWrapperFactory(gateSet2, 22);
		CachedProvider hostSource = parent.hostSource;
		this.lazyHost = CachedProvider.wrap(new CallFactory(hostSource, setWrapper, 25));
		MeasurementModule measurement = parent.measurementModule;
		this.measurementProvider = new SettingFactory(measurement, 8);
		CachedProvider inspectorSource = parent.inspectorSource;
		// inspectorSource goes through SettingFactory three times; inspectorProvider,
		// gestureProvider and testModeProvider differ only in the integers 5, 3 and 10.
		this.inspectorProvider = new SettingFactory(inspectorSource, 5);
		// Two-entry option map keyed "setAppMeasurementNPA" and "setInspectorServerData", kept in
		// insertion order by LinkedHashMap.
		LinkedHashMap inspectorMap = MapUtil.newLinkedMap(2);
		SettingFactory measurementLocal = this.measurementProvider;
		Checks.notNull(measurementLocal, "provider");
		inspectorMap.put("setAppMeasurementNPA", measurementLocal);
		SettingFactory inspectorProviderLocal = this.inspectorProvider;
		Checks.notNull(inspectorProviderLocal, "provider");
		inspectorMap.put("setInspectorServerData", inspectorProviderLocal);
		this.optionMap = new ProviderMap(inspectorMap);
		// lazyRequestInfo below uses the same ClientInfoFactory class with the clock provider and
		// 0, giving a separate provider; many later factories take this one through the clientInfo
		// local.
		this.lazyClientInfo = CachedProvider.wrap(new ClientInfoFactory(dependencies, contextModule, 1));
		this.cookieProvider = new SettingFactory(this.lazyClientInfo, 9);
		CachedProvider browserSource = parent.browserSource;
		this.renderInBrowserProvider = new SettingFactory(browserSource, 7);
		this.lazyOptOut = CachedProvider.wrap(new SettingFactory(preferences, 1));
		this.verticalOptOutProvider = new SettingFactory(preferences, 2);
		this.consentConfigProvider = new SettingFactory(contextModule, 6);
		this.gestureProvider = new SettingFactory(inspectorSource, 3);
		this.testModeProvider = new SettingFactory(inspectorSource, 10);
		// Unlike its neighbours, this setting comes from SingleProvider.wrap over
		// Checks.consentProvider, and its field is typed ValueProvider.
		this.consentApiSetting = SingleProvider.wrap(Checks.consentProvider);
		this.topicsSource = new TopicsSource(contextModule);
		this.topicsProvider = new SettingFactory(this.topicsSource, 4);
		// Sized for the nine keys put below; lazyOptOut is the only CachedProvider among them and
		// consentApiSetting the only SingleProvider, the rest being SettingFactory instances.
		SettingsMapBuilder settingsBuilder = new SettingsMapBuilder(9);
		settingsBuilder.put("setCookie", this.cookieProvider);
		settingsBuilder.put("setRenderInBrowser", this.renderInBrowserProvider);
		settingsBuilder.put("contentUrlOptedOutSetting", this.lazyOptOut);
		settingsBuilder.put("contentVerticalOptedOutSetting", this.verticalOptOutProvider);
		settingsBuilder.put("setAppMeasurementConsentConfig", this.consentConfigProvider);
		settingsBuilder.put("setInspectorGesture", this.gestureProvider);
		settingsBuilder.put("setTestMode", this.testModeProvider);
		settingsBuilder.put("setPrivacyPreservingApiConsent", this.consentApiSetting);
		settingsBuilder.put("invokeGetTopicsApiWithRecordObservation", this.topicsProvider);
		ProviderMap optionSet = settingsBuilder.build();
		// Receives the two-entry option map and the nine-entry map separately, eleven keys in all,
		// and later becomes an input of the main runtime.
		this.settingsMap = new SettingsMap(this.optionMap, optionSet);
		CachedProvider versionSource = parent.versionSource;
		CachedProvider keySource = parent.keySource;
		CachedProvider adSource = parent.adSource;
		CachedProvider globalSource = parent.globalSource;
		// Gathers four parent sources and is read only by the dispatcher binding.
		this.appConfig = new AppConfig(versionSource, keySource, adSource, globalSource);
		CachedProvider clockProvider = this.lazyClock;
		this.lazyRequestInfo = CachedProvider.wrap(new ClientInfoFactory(dependencies, clockProvider, 0));
		CachedProvider dispatchSource = parent.dispatchSource;
		// Combines dispatcherConfig, the task source, appConfig, request info and the parent's
		// dispatch source; lazyRequestInfo must be assigned first, which is why it sits directly
		// above.
		this.lazyDispatcher = CachedProvider.wrap(new CompositeFactory(dispatcherConfig, taskSource, this.appConfig, this.lazyRequestInfo, dispatchSource));
		this.lazyDataSource = CachedProvider.wrap(new PairFactory(contextModule, sharedBinding, 21));
		// A view over lazyDataSource and the first member of the upload set; the main aggregator
		// takes the data source itself.
		this.lazyOrderedSource = new SourceViewFactory(this.lazyDataSource, 24);
		this.contextHolder = InstanceProvider.of(rendererContext);
		// Joins the settings binding with the renderer context. Heartbeat, the setting set, the
		// signal set and the tokens, location and audience fields all read from it.
		this.lazyPreferences = CachedProvider.wrap(new SessionFactory(this.lazySettings, this.contextHolder, 0));
		this.lazyHeartbeat = CachedProvider.wrap(new SourceViewFactory(this.lazyPreferences, 17));
		this.lazyNetwork = CachedProvider.wrap(new PairFactory(this.lazyRegistry, featureSrc, 4));
		this.lazyAuth = CachedProvider.wrap(new TripleFactory(this.lazyTimer, globalSource, sharedBinding, 3));
		// Loads from the network binding with auth as its second input; lazyNetwork and lazyAuth
		// are paired again for networkAuth and lazyPublisher with integers 5 and 6.
		this.lazyTokenStore = CachedProvider.wrap(new LoaderFactory((ValueProvider) this.lazyNetwork, this.lazyAuth, 11));
		this.tracker = new SettingFactory(this.lazyCache, 29);
		this.eventSink = new ClientSinkFactory(clientSource, 2);
		// Calls the AdapterFactory constructor taking the inspector source, clock holder and clock
		// provider; adapterFactory below calls the one taking the clock holder, identity and
		// preferences.
		this.lazySession = CachedProvider.wrap(new AdapterFactory(inspectorSource, clock, clockProvider));
		this.lazySessionView = new SourceViewFactory(this.lazySession, 20);
		CachedProvider clientInfo = this.lazyClientInfo;
		// Shared: it is the second input of lazyIdentity, the first of lazyLogger and a direct
		// argument of the request pipeline.
		this.idResolver = new IdResolver(clientInfo);
		this.lazyIdentity = CachedProvider.wrap(new CallFactory(clientInfo, this.idResolver, 15));
		this.lazyBeacon = CachedProvider.wrap(new PairFactory(this.lazyHost, clientInfo, 9));
		this.pendingAction = new HolderFactory(hostSource, 23);
		this.adapterFactory = new AdapterFactory(clock, this.lazyIdentity, preferences);
		this.configGateway = new ConfigGateway(config);
		this.adapter = new TaskAdapter(taskLock);
		this.lazyAdapter = new WrappingFactory(4, this.adapter);
		// gateSet3 holds the adapter wrapper through addAll and the default flag through add;
		// gateFactory, lazyFallback and timeoutHolder reuse the same set.
		ProviderSetBuilder builder4 = ProviderSet.builder(1, 1);
		builder4.addAll(this.lazyAdapter);
		builder4.add(defaultFlag);
		ProviderSet gateSet3 = builder4.build();
		this.gateFactory = new GateFactory(this.configGateway, clientInfo, gateSet3);
		// The router loads from the task source and from a triple that contains the task source
		// again. routerHolder, the main aggregator and the router settings in the setting set, the
		// signal set and the fields near the end all derive from it.
		CachedProvider routerSource = CachedProvider.wrap(new TripleFactory(taskSource, sharedBinding, clock, 1));
		this.lazyRouter = CachedProvider.wrap(new LoaderFactory((ValueProvider) taskSource, routerSource, 1));
		this.routerHolder = new RouterHolder(this.lazyRouter);
		CachedProvider outputSource = parent.outputSource;
		CachedProvider policySource = parent.policySource;
		// Takes eight inputs, including both routerHolder and lazyRouter, and is then registered
		// in the handler set.
		this.aggregator = new Aggregator(contextModule, this.routerHolder, outputSource, this.lazyRouter, this.lazyDataSource, clock, this.lazyRegistry, policySource);
		CachedProvider resolverSource = parent.resolverSource;
		CachedProvider storeSource = parent.storeSource;
		// Built with trailing 1; the Resolver with trailing 0 further down is a separate instance
		// over different inputs that feeds the policy set.
		this.resolver = new Resolver(resolverSource, clock, contextModule, storeSource, 1);
		this.lazyBridge = new PairFactory(taskSource, clock, 15);
		this.lazyFallback = new PairFactory(contextModule, gateSet3, 17);
		CachedProvider logSource = parent.logSource;
		CachedProvider statusSource = parent.statusSource;
		CachedProvider retrySource = parent.retrySource;
		this.lazyStatus = new TripleFactory(logSource, statusSource, retrySource, 4);
		this.statusHolder = new HolderFactory(clientInfo, 25);
		this.timeoutHolder = new HolderFactory(gateSet3, 20);
		this.lazyPolicy = new WrappingFactory(15, new DependencyFactory(dependencies, 0));
		this.policyHolder = new HolderFactory(contextModule, 24);
		this.lazyLogger = new TripleFactory(this.idResolver, this.lazyIdentity, contextModule, 8);
		this.loggerHolder = new HolderFactory(this.contextHolder, 29);
		this.lazyMetrics = new TripleFactory(clock, environment, sharedBinding, 5);
		this.metricsHolder = new HolderFactory(contextModule, 22);
		CachedProvider reportSource = parent.reportSource;
		CachedProvider reportProvider = CachedProvider.wrap(new PairFactory(reportSource, contextModule, 8));
		this.lazyReporter = new SourceViewFactory(reportProvider, 22);
		ErrorModule errorModule = parent.errorModule;
		this.lazyErrors = new TripleFactory(contextModule, environment, errorModule, 10);
		this.lazyNotifier = new NotifierFactory(contextModule, 1);
		this.lazyFlags = new FlagsFactory(26);
		CachedProvider eventSource = parent.eventSource;
		this.lazyEvents = new PairFactory(eventSource, contextModule, 19);
		this.flagsHolder = new FlagsFactory(25);
		this.pendingRequest = new HolderFactory(browserSource, 28);
		this.pendingResponse = new HolderFactory(storeSource, 21);
		this.lazyCompressor = CachedProvider.wrap(new HolderFactory(logSource, 17));
		CachedProvider compressionSource = parent.compressionSource;
		CachedProvider queueSource = parent.queueSource;
		this.compressorAggregator = new Aggregator(hostSource, defaultFlag, compressionSource, clientInfo, clock, this.lazyCompressor, logSource, queueSource);
		// These locals exist only to be added to the handler set; none is stored in a field.
		NotifierFactory contextNotifier = new NotifierFactory(contextModule, 0);
		InstanceProvider listenerInstance = InstanceProvider.of(listenerContext);
		ListenerFactory listenerFactory = new ListenerFactory(listenerInstance, 2);
		PairFactory counterClock = new PairFactory(this.lazyCounter, this.lazyClock, 18);
		CachedProvider updateSource = parent.updateSource;
		TripleFactory updateFactory = new TripleFactory(updateSource, clock, defaultFlag, 7);
		HolderFactory inspectorHolder = new HolderFactory(inspectorSource, 27);
		// The leading integer picks the argument layout: 0 here with client info, clock, app
		// instance, host source and flag; 1 for topicsRequest with host source, topics source,
		// clock, preferences and context.
		RequestFactory clientRequest = new RequestFactory(0, this.lazyClientInfo, clock, appInstance, hostSource, defaultFlag);
		HolderFactory clockHolderFactory = new HolderFactory(clock, 26);
		TripleFactory storeFactory = new TripleFactory(contextModule, storeSource, hostSource, 6);
		CachedProvider infoSource = parent.infoSource;
		PairFactory infoFactory = new PairFactory(clock, infoSource, 16);
		HolderFactory contextHolderFactory = new HolderFactory(contextModule, 19);
		TripleFactory environmentFactory = new TripleFactory(contextModule, clock, environment, 9);
		FlagsFactory extraFlags = new FlagsFactory(23);
		RequestFactory topicsRequest = new RequestFactory(1, hostSource, this.topicsSource, clock, preferences, contextModule);
		// Collects forty contributions: pendingAction through addAll and thirty-nine through add,
		// drawn from fields above, the locals just built and two parent bindings, resolverSource
		// and extraHandler.
		ProviderSetBuilder handlerSetBuilder = ProviderSet.builder(39, 1);
		handlerSetBuilder.addAll(this.pendingAction);
		handlerSetBuilder.add(this.adapterFactory);
		handlerSetBuilder.add(this.gateFactory);
		handlerSetBuilder.add(this.aggregator);
		handlerSetBuilder.add(this.resolver);
		handlerSetBuilder.add(this.lazyBridge);
		handlerSetBuilder.add(this.lazyFallback);
		handlerSetBuilder.add(this.lazyStatus);
		handlerSetBuilder.add(this.statusHolder);
		handlerSetBuilder.add(this.timeoutHolder);
		handlerSetBuilder.add(this.lazyPolicy);
		handlerSetBuilder.add(this.policyHolder);
		handlerSetBuilder.add(this.lazyLogger);
		handlerSetBuilder.add(this.loggerHolder);
		handlerSetBuilder.add(this.lazyMetrics);
		handlerSetBuilder.add(this.metricsHolder);
		handlerSetBuilder.add(this.lazyReporter);
		handlerSetBuilder.add(this.lazyErrors);
		handlerSetBuilder.add(resolverSource);
		handlerSetBuilder.add(this.lazyNotifier);
		handlerSetBuilder.add(parent.extraHandler);
		handlerSetBuilder.add(this.lazyFlags);
		handlerSetBuilder.add(this.lazyEvents);
		handlerSetBuilder.add(this.flagsHolder);
		handlerSetBuilder.add(this.pendingRequest);
		handlerSetBuilder.add(this.pendingResponse);
		handlerSetBuilder.add(this.compressorAggregator);
		handlerSetBuilder.add(contextNotifier);
		handlerSetBuilder.add(listenerFactory);
		handlerSetBuilder.add(counterClock);
		handlerSetBuilder.add(updateFactory);
		handlerSetBuilder.add(inspectorHolder);
		handlerSetBuilder.add(clientRequest);
		handlerSetBuilder.add(clockHolderFactory);
		handlerSetBuilder.add(storeFactory);
		handlerSetBuilder.add(infoFactory);
		handlerSetBuilder.add(contextHolderFactory);
		handlerSetBuilder.add(environmentFactory);
		handlerSetBuilder.add(extraFlags);
		handlerSetBuilder.add(topicsRequest);
		ProviderSet handlerSet = handlerSetBuilder.build();
		// Used only as an input of the request pipeline, with the context module, lazyPrimary and
		// the parent's ad source.
		HandlerSetFactory handlerSetFactory = new HandlerSetFactory(contextModule, handlerSet, this.lazyPrimary, adSource);
		// Reached twice: through forwardedPolicy, the sole addAll member of the policy set, and
		// directly by lazyIdentityMap near the end.
		CachedProvider resolvedPolicy = CachedProvider.wrap(new Resolver(taskSource, policySource, this.clockHolder, this.lazyClock, 0));
		CachedProvider forwardedPolicy = CachedProvider.wrap(new ForwardingFactory(resolvedPolicy, 14));
		ProviderSetBuilder policySetBuilder = ProviderSet.builder(0, 1);
		policySetBuilder.addAll(forwardedPolicy);
		ProviderSet policySet = policySetBuilder.build();
		CachedProvider policyWrapper = CachedProvider.wrap(new SetWrapperFactory(policySet, 15));
		// A single object used on two paths: inside pipelineFactory, which feeds pipelineCall, and
		// as a direct input of the main runtime.
		RequestPipeline requestPipeline = new RequestPipeline(this.lazyHost, environment, this.idResolver, this.bridge, this.lazyIdentity, this.lazyBeacon, preferences, this.lazyCounter, handlerSetFactory, this.clockHolder, policyWrapper);
		CompositeFactory pipelineFactory = new CompositeFactory(9, this.lazyCodec, requestPipeline, preferences, contextModule, this.streamFactory);
		// pipelineCall feeds both pipelineView in the upload set and lazyQueue near the end.
		CachedProvider pipelineCall = CachedProvider.wrap(new CallFactory(pipelineFactory, preferences, 19));
		CachedProvider pipelineView = CachedProvider.wrap(new SourceViewFactory(pipelineCall, 21));
		// Five add members and two addAll members (tracker and eventSink); lazyUploader combines
		// the set with clientSource, and the renderer host later takes the uploader.
		ProviderSetBuilder uploadSetBuilder = ProviderSet.builder(5, 2);
		uploadSetBuilder.add(this.lazyOrderedSource);
		uploadSetBuilder.add(this.lazyHeartbeat);
		uploadSetBuilder.add(this.lazyTokenStore);
		uploadSetBuilder.addAll(this.tracker);
		uploadSetBuilder.addAll(this.eventSink);
		uploadSetBuilder.add(this.lazySessionView);
		uploadSetBuilder.add(pipelineView);
		ProviderSet uploadSet = uploadSetBuilder.build();
		this.lazyUploader = CachedProvider.wrap(new CallFactory(clientSource, uploadSet, 3));
		DependencyFactory cryptoDependency = new DependencyFactory(dependencies, 1);
		CachedProvider timeSource = CachedProvider.wrap(TimeSourceFactory.INSTANCE);
		CachedProvider uploader = this.lazyUploader;
		CachedProvider dispatcher = this.lazyDispatcher;
		// Takes nine inputs, among them the dispatcher, routerHolder, client info, a
		// DependencyFactory with integer 1 and a TimeSourceFactory provider; hostRenderer and the
		// renderer host both read it.
		this.lazyCrypto = CachedProvider.wrap(new EngineFactory(dispatcher, environment, this.routerHolder, outputSource, this.lazyClientInfo, cryptoDependency, timeSource, taskSource, reportSource));
		// taskWrapper, nativeDependency and nativeSink are shared by the recursive native renderer
		// and the later native renderer provider, which take them in different argument orders.
		WrappingFactory taskWrapper = new WrappingFactory(3, taskLock);
		DependencyFactory nativeDependency = new DependencyFactory(dependencies, 2);
		ClientSinkFactory nativeSink = new ClientSinkFactory(clientSource, 14);
		NativeRendererFactory recursiveRenderer = new NativeRendererFactory(appInstance, taskWrapper, nativeDependency, nativeSink, dispatcher, this.lazyRequestInfo);
		// Renderers registered under their adapter names.
		LinkedHashMap recursiveMap = MapUtil.newLinkedMap(1);
		recursiveMap.put("RecursiveRendererNative", recursiveRenderer);
		ProviderMap nativeRenderers = new ProviderMap(recursiveMap);
		// Wraps this component while the constructor is still running. Fields assigned after this
		// point, such as lazyCatalog and lazyMainRuntime, stay null until the constructor returns,
		// so reads through selfInstance must happen later.
		InstanceProvider selfInstance = InstanceProvider.from(this);
		CachedProvider handlerSource = parent.handlerSource;
		ComponentAdapterFactory thirdPartyAdapter = new ComponentAdapterFactory(clientInfo, selfInstance, handlerSource, 2);
		CachedProvider overlaySource = parent.overlaySource;
		CachedProvider webSource = parent.webSource;
		CachedProvider host = this.lazyHost;
		// Both adapter renderers share the host and overlay sources and trailing 16. The
		// third-party one adds the web source and an adapter over the parent's handler source. The
		// RTB one uses compressorLog and an adapter over the environment module.
		RendererBindingFactory thirdPartyRenderer = new RendererBindingFactory((ValueProvider) host, (ValueProvider) overlaySource, (ValueProvider) webSource, (ValueProvider) thirdPartyAdapter, 16);
		CachedProvider crypto = this.lazyCrypto;
		PairFactory compressorLog = new PairFactory(this.lazyCompressor, logSource, 14);
		ComponentAdapterFactory rtbAdapter = new ComponentAdapterFactory(clientInfo, selfInstance, environment, 3);
		RendererBindingFactory rtbRenderer = new RendererBindingFactory((ValueProvider) host, (ValueProvider) overlaySource, (ValueProvider) compressorLog, (ValueProvider) rtbAdapter, 16);
		LinkedHashMap adapterMap = MapUtil.newLinkedMap(2);
		adapterMap.put("ThirdPartyRenderer", thirdPartyRenderer);
		adapterMap.put("RtbRendererNative", rtbRenderer);
		ProviderMap adapterRenderers = new ProviderMap(adapterMap);
		// contextTask wraps a context setting plus the task source in SingleProvider; only the
		// first-party factory reads it.
		ValueProvider contextSetting = SingleProvider.wrap(new SettingFactory(contextModule, 0));
		ValueProvider contextTask = SingleProvider.wrap(new PairFactory(contextSetting, taskSource, 3));
		// Must be assigned before lazyCatalog, which takes it as its third input.
		this.lazyKeys = CachedProvider.wrap(new TripleFactory(contextModule, hostSource, this.lazyPrimary, 0));
		BeaconModule beaconModule = parent.beaconModule;
		SettingFactory beaconSetting = new SettingFactory(beaconModule, 21);
		CachedProvider settings = this.lazySettings;
		CachedProvider extrasSource = parent.extrasSource;
		this.lazyCatalog = CachedProvider.wrap(new CatalogFactory(clientInfo, reportSource, this.lazyKeys, environment, settings, beaconSetting, extrasSource));
		CachedProvider defaultSource = CachedProvider.wrap(DefaultSourceFactory.INSTANCE);
		CachedProvider bannerSource = parent.bannerSource;
		CachedProvider catalog = this.lazyCatalog;
		CachedProvider catalogEngine = CachedProvider.wrap(new EngineFactory(this.clockHolder, handlerSource, catalog, clientInfo, adSource, globalSource, dispatchSource, bannerSource, defaultSource));
		// Used twice: directly as the first input of firstPartyCall and inside firstPartyWrapper
		// as its second, so both branches share one instance.
		FirstPartyRendererFactory firstPartyFactory = new FirstPartyRendererFactory(clientInfo, contextTask, reportSource, environment, settings, this.clockHolder, catalogEngine, catalog, hostSource, adSource, globalSource, dispatchSource, bannerSource, defaultSource, extrasSource);
		WrappingFactory firstPartyWrapper = new WrappingFactory(8, firstPartyFactory);
		CallFactory firstPartyCall = new CallFactory(firstPartyFactory, firstPartyWrapper, 8);
		CachedProvider formatSource = parent.formatSource;
		RendererBindingFactory firstPartyRenderer = new RendererBindingFactory(selfInstance, firstPartyCall, formatSource, defaultSource);
		LinkedHashMap firstPartyMap = MapUtil.newLinkedMap(1);
		firstPartyMap.put("FirstPartyRenderer", firstPartyRenderer);
		ProviderMap firstPartyRenderers = new ProviderMap(firstPartyMap);
		CachedProvider nativeRenderer = CachedProvider.wrap(new NativeRendererFactory(appInstance, nativeDependency, nativeSink, taskWrapper, beaconModule, dispatcher));
		// Merges the three named maps (one native, two adapter, one first-party entry) with the
		// native renderer provider and the TaskAdapter; hostRenderer and the renderer host both
		// read it.
		CachedProvider rendererRegistry = CachedProvider.wrap(new CompositeFactory(nativeRenderers, adapterRenderers, firstPartyRenderers, nativeRenderer, this.adapter));
		RendererBindingFactory hostRenderer = new RendererBindingFactory((ValueProvider) hostSource, (ValueProvider) rendererRegistry, (ValueProvider) dispatcher, (ValueProvider) crypto, 15);
		// Takes the host, dispatcher, uploader, crypto, registry, request info, lazyPrimary and
		// hostRenderer, so all of these must already be assigned; it then becomes an input of the
		// main runtime.
		RendererHostFactory rendererHost = new RendererHostFactory(contextModule, this.lazyHost, dispatcher, uploader, crypto, dispatchSource, rendererRegistry, hostSource, this.lazyRequestInfo, this.lazyPrimary, hostRenderer);
		SettingFactory routerSetting = new SettingFactory(this.lazyRouter, 19);
		CachedProvider preferencesSetting = CachedProvider.wrap(new SettingFactory(this.lazyPreferences, 25));
		ProviderSetBuilder settingSetBuilder = ProviderSet.builder(2, 0);
		settingSetBuilder.add(routerSetting);
		settingSetBuilder.add(preferencesSetting);
		ProviderSet settingSet = settingSetBuilder.build();
		// Holds the router setting (19) and preferences setting (25); the signal set later reads
		// the same two sources with integers 18 and 27.
		CachedProvider settingSetWrapper = CachedProvider.wrap(new SetWrapperFactory(settingSet, 14));
		HolderFactory networkContextHolder = new HolderFactory(contextModule, 12);
		DisplayModule displayModule = parent.displayModule;
		HolderFactory displayHolder = new HolderFactory(displayModule, 13);
		LayoutModule layoutModule = parent.layoutModule;
		CachedProvider layoutSource = parent.layoutSource;
		// layoutFactory is shared by networkFactory and layoutCall, and displayHolder also feeds
		// the timing renderer, so this chain is built before all three.
		CompositeFactory layoutFactory = new CompositeFactory(contextModule, layoutModule, displayHolder, layoutSource, rawPrimary, 8);
		CompositeFactory networkFactory = new CompositeFactory(networkContextHolder, layoutFactory, rawPrimary, contextModule, environment);
		HolderFactory clientInfoHolder = new HolderFactory(this.lazyClientInfo, 9);
		CallFactory layoutCall = new CallFactory(clientInfoHolder, layoutFactory, 14);
		NetworkFactory networkBinding = new NetworkFactory(contextModule, this.clockHolder, layoutCall, hostSource, this.lazyCodec, this.lazyPrimary);
		LinkedHashMap networkMap = MapUtil.newLinkedMap(1);
		networkMap.put("Network", networkBinding);
		// Network sits in a ProducerMap, not a ProviderMap, and is reached through networkCall
		// together with the signal set wrapper.
		ProducerMap networkProducers = new ProducerMap(networkMap);
		SettingFactory routerSignal = new SettingFactory(this.lazyRouter, 18);
		CachedProvider preferencesSignal = CachedProvider.wrap(new SettingFactory(this.lazyPreferences, 27));
		CachedProvider networkStatus = CachedProvider.wrap(new NetworkFactory(contextModule, this.clockHolder, environment, preferences, statusSource, rawPrimary, 1));
		CachedProvider forwardedStatus = CachedProvider.wrap(new ForwardingFactory(networkStatus, 26));
		CachedProvider networkAuth = CachedProvider.wrap(new PairFactory(this.lazyNetwork, this.lazyAuth, 5));
		HolderFactory cacheSignal = new HolderFactory(this.lazyCache, 2);
		ClientSinkFactory signalSink = new ClientSinkFactory(clientSource, 11);
		HolderFactory sessionSignal = new HolderFactory(this.lazySession, 8);
		PairFactory eventPair = new PairFactory(contextModule, eventSource, 10);
		CachedProvider eventSignal = CachedProvider.wrap(new WrappingFactory(12, eventPair));
		// Six add members and two addAll members (cacheSignal and signalSink); the
		// SetWrapperFactory over this set is shared by networkCall and signalAggregator.
		ProviderSetBuilder signalSetBuilder = ProviderSet.builder(6, 2);
		signalSetBuilder.add(routerSignal);
		signalSetBuilder.add(preferencesSignal);
		signalSetBuilder.add(forwardedStatus);
		signalSetBuilder.add(networkAuth);
		signalSetBuilder.addAll(cacheSignal);
		signalSetBuilder.addAll(signalSink);
		signalSetBuilder.add(sessionSignal);
		signalSetBuilder.add(eventSignal);
		ProviderSet signalSet = signalSetBuilder.build();
		SetWrapperFactory signalSetWrapper = new SetWrapperFactory(signalSet, 10);
		CallFactory networkCall = new CallFactory(networkProducers, signalSetWrapper, 16);
		PairFactory hostPair = new PairFactory(contextModule, hostSource, 12);
		WrappingFactory hostWrapper = new WrappingFactory(13, hostPair);
		// hostCall combines the wrapped context/host pair with lazyHost; hostTiming, the same two
		// inputs with integer 11 instead of 12, feeds timingCall instead.
		CallFactory hostCall = new CallFactory(hostWrapper, host, 18);
		PairFactory hostTiming = new PairFactory(contextModule, hostSource, 11);
		TimingModule primaryTiming = parent.primaryTiming;
		TimingModule secondaryTiming = parent.secondaryTiming;
		RendererBindingFactory timingRenderer = new RendererBindingFactory(contextModule, primaryTiming, secondaryTiming, displayHolder, 11);
		CallFactory timingCall = new CallFactory(hostTiming, timingRenderer, 17);
		Aggregator signalAggregator = new Aggregator(signalSetWrapper, timingCall, host, this.clockHolder, environment, rawPrimary, this.lazyPrimary, contextModule);
		// Nothing else built here consumes this binding; it takes twelve inputs: rendererFactory,
		// clock holder, host, settings map, renderer host, setting set wrapper, network factory,
		// request pipeline, network call, request info, host call and signal aggregator.
		this.lazyMainRuntime = CachedProvider.wrap(new MainRuntimeFactory(this.rendererFactory, this.clockHolder, host, this.settingsMap, rendererHost, settingSetWrapper, networkFactory, requestPipeline, networkCall, this.lazyRequestInfo, hostCall, signalAggregator));
		CachedProvider cache = this.lazyCache;
		// The remaining fields reuse a few providers with distinct integers: the cache through
		// HolderFactory (0, 1, 4, 5, and 3 for the flush set), the router through SettingFactory
		// (14 to 17), and preferences with 23, 24 and 26.
		this.sessionHolder = new HolderFactory(cache, 0);
		// Each FlagValue field gets a distinct integer (18, 19, 21, 22, 23), and all are built
		// with false.
		this.flagDefault = new FlagValue(18, false);
		CachedProvider router = this.lazyRouter;
		this.clientProvider = new SettingFactory(router, 15);
		this.deviceProvider = new SettingFactory(cache, 28);
		this.configSink = new ClientSinkFactory(clientSource, 5);
		this.sanitizer = new Sanitizer(dependencies);
		this.userProvider = new SettingFactory(router, 14);
		CachedProvider preferencesProvider = this.lazyPreferences;
		this.lazyTokens = CachedProvider.wrap(new SettingFactory(preferencesProvider, 23));
		this.tokenHolder = new HolderFactory(cache, 4);
		// Across the constructor, each ClientSinkFactory over clientSource gets a different
		// integer, fourteen sinks in all.
		this.diagnosticsSink = new ClientSinkFactory(clientSource, 1);
		this.locationProvider = new SettingFactory(router, 16);
		this.lazyLocation = CachedProvider.wrap(new SettingFactory(preferencesProvider, 24));
		this.localeHolder = new HolderFactory(cache, 5);
		this.analyticsSink = new ClientSinkFactory(clientSource, 4);
		this.crashSink = new ClientSinkFactory(clientSource, 10);
		this.retryPolicy = new FlagValue(21, false);
		this.backoffPolicy = new FlagValue(23, false);
		this.logSink = new ClientSinkFactory(clientSource, 13);
		this.lazyVisitor = CachedProvider.wrap(new SettingFactory(router, 17));
		this.lazyIdentityMap = CachedProvider.wrap(new SettingFactory(resolvedPolicy, 20));
		this.lazyAudience = CachedProvider.wrap(new SettingFactory(preferencesProvider, 26));
		this.lazyPublisher = CachedProvider.wrap(new PairFactory(this.lazyNetwork, this.lazyAuth, 6));
		this.publisherHolder = new HolderFactory(cache, 1);
		this.eventBus = new ClientSinkFactory(clientSource, 6);
		this.limitPolicy = new FlagValue(19, false);
		// Wraps the same pipelineCall that the upload set's pipeline view is built on.
		this.lazyQueue = CachedProvider.wrap(new HolderFactory(pipelineCall, 14));
		HolderFactory cacheFlush = new HolderFactory(cache, 3);
		ClientSinkFactory flushSink = new ClientSinkFactory(clientSource, 12);
		ProviderSetBuilder flushSetBuilder = ProviderSet.builder(0, 2);
		flushSetBuilder.addAll(cacheFlush);
		flushSetBuilder.addAll(flushSink);
		ProviderSet flushSet = flushSetBuilder.build();
		// Two addAll members, a holder over the cache and a client sink, wrapped by
		// SetWrapperFactory with 13.
		this.lazyFlush = CachedProvider.wrap(new SetWrapperFactory(flushSet, 13));
		this.outboundSink = new ClientSinkFactory(clientSource, 0);
		this.clockSource = new ClockSource();
		this.inboundSink = new ClientSinkFactory(clientSource, 3);
		this.threadHelper = new ThreadHelper(clientSource);
		this.storageSink = new ClientSinkFactory(clientSource, 7);
		this.storageHolder = new HolderFactory(this.lazySession, 7);
		this.timeoutPolicy = new FlagValue(22, false);
		ClientSinkFactory archiveSink = new ClientSinkFactory(clientSource, 8);
		ProviderSetBuilder archiveSetBuilder = ProviderSet.builder(0, 1);
		archiveSetBuilder.addAll(archiveSink);
		ProviderSet archiveSet = archiveSetBuilder.build();
		// The archive set has a single addAll member; with this assignment every final field has
		// been set.
		this.lazyArchive = CachedProvider.wrap(new SetWrapperFactory(archiveSet, 7));
	}

}
