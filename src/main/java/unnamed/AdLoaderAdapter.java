/*
 * Connects a loaded ad adapter to the ad components for three formats chosen by adType: 0 is
 * banner, 1 is native through a NativeAdAdapter, and 2 is native through an RtbAdapter. requestAd
 * casts the holder's adapter to the type its format needs and starts the load. It passes an
 * AdErrorReporter over the context and the bid data from AdResponseConfig, and on the RTB formats
 * a callback bound to this instance. createAd builds the format's component, registers its ten
 * event sources on the holder's AdapterListenerWrapper and returns the finished ad. The untyped
 * fields adData, componentBuilder and adExtra hold different types per format and are read back
 * through casts, so each must match what that format's code expects.
 */
package unnamed;

import android.content.Context;
import android.os.RemoteException;
import android.view.View;

import com.google.android.gms.ads.internal.client.zzba;
import com.google.android.gms.ads.internal.client.zzl;
import com.google.android.gms.ads.internal.util.zzbw;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

import org.json.JSONObject;

/**
 * Both interface methods switch on adType. A new format needs a constructor that sets a new adType
 * value plus matching cases in requestAd and createAd, because both default branches treat every
 * unmatched value as the RTB native format.
 */
public final class AdLoaderAdapter implements RtbAdLoader {

    // Selects which ad format this loader handles; set by the constructor used.
    public final int adType;
    /**
     * Passed to every AdErrorReporter created in requestAd; it is final, so all loads of one
     * instance report against the same context.
     */
    public final Context context;
    /**
     * Only the adType 1 constructor assigns it here. For adType 0, createAd reads it as the banner
     * View outside the interscroller path. For adType 2, createAd reads it as the NativeAdapterAd.
     * For those two formats it must already hold that object when createAd runs, since nothing in
     * this class assigns it.
     */
    public Object adData;
    /**
     * Holds a BannerComponentBuilder (adType 0), an AdComponentFactory (1) or a
     * NativeComponentBuilder (2). The banner and RTB native paths of createAd also cast it to the
     * Impl classes, so any other implementation fails there with ClassCastException.
     */
    public final Object componentBuilder;
    /**
     * For adType 0 it is unset until createAd reads it as a BannerAdapter on the interscroller
     * path. For 1 it holds the BackgroundExecutor that createAd uses as the load listener's
     * Executor. For 2 it holds the VersionInfo whose clientVersion picks the native load call in
     * requestAd.
     */
    public Object adExtra;

    /**
     * Native format through NativeAdAdapter (adType 1). adExtra keeps the BackgroundExecutor that
     * createAd later casts to Executor, so that cast must hold for the object passed in, or
     * createAd throws ClassCastException.
     */
    public AdLoaderAdapter(Context context, VersionInfo adConfig, AdComponentFactory adapterFactory, BackgroundExecutor adParams) {
        adType = 1;
        this.context = context;
        adData = adConfig;
        componentBuilder = adapterFactory;
        adExtra = adParams;
    }

    /**
     * RTB native format (adType 2). adData stays null here; if it is still null at createAd,
     * NativeAdMapper.from receives null.
     */
    public AdLoaderAdapter(Context context, NativeComponentBuilder adLoaderFactory, VersionInfo adFormatConfig) {
        adType = 2;
        this.context = context;
        componentBuilder = adLoaderFactory;
        adExtra = adFormatConfig;
    }

    /**
     * Banner format (adType 0). adData and adExtra both stay null here, yet createAd reads one of
     * them depending on the interscroller check, so the one that path needs must be filled before
     * createAd.
     */
    public AdLoaderAdapter(Context context, BannerComponentBuilder adLoaderFactory) {
        adType = 0;
        this.context = context;
        componentBuilder = adLoaderFactory;
    }

    /**
     * Starts the adapter's load and returns once the adapter call returns; results come back
     * through the callback objects and the holder's listener, cast to RtbAdapterProxy in every
     * branch. RemoteException from the RTB adapters and any Throwable from the NativeAdAdapter
     * load reach the caller as AdapterException. ClassCastException from the casts is never
     * wrapped.
     */
    @Override
    public final void requestAd(AdLoadRequest request, AdResponseConfig config, AdapterHolder holder) throws AdapterException {
        int type = this.adType;
        Context context = this.context;
        switch (type) {
            case 0:
                try {
                    Object adapter = holder.adapter;
                    AdapterCallback callback = holder.listener;
                    RtbAdapter rtbAdapter = (RtbAdapter) adapter;
                    String adapterId = config.adapterId;
                    JSONObject serverParameters = config.serverParameters;
                    // In both RTB branches the adapter id is set before the load call; moving it
                    // after the call would start the load before the id is set.
                    rtbAdapter.setAdapterId(adapterId);
                    Flag interscrollerFlag = Flags.bannerInterscrollerEnabled;
                    // The flag is unboxed from Boolean, so a null flag value throws
                    // NullPointerException. When the flag is false, isInterscroller is never
                    // consulted and a normal banner loads. Example: flag true with isInterscroller
                    // false still picks loadBannerAd.
                    if ((Boolean) zzba.zzc().get(interscrollerFlag) && config.isInterscroller) {
                        // Both calls take the same arguments: the bid response, the server
                        // parameters serialised by JSONObject.toString, the ad request and ad size
                        // from AdRequestParams, an error reporter, a BannerRtbCallback bound to
                        // this instance and the holder, and the listener as proxy.
                        rtbAdapter.loadInterscrollerAd(config.bidResponse, serverParameters.toString(), ((AdRequestParams) request.requestHolder.params).adRequest, new AdErrorReporter(context), new BannerRtbCallback(this, holder), (RtbAdapterProxy) callback, ((AdRequestParams) request.requestHolder.params).adSize);
                    } else {
                        rtbAdapter.loadBannerAd(config.bidResponse, serverParameters.toString(), ((AdRequestParams) request.requestHolder.params).adRequest, new AdErrorReporter(context), new BannerRtbCallback(this, holder), (RtbAdapterProxy) callback, ((AdRequestParams) request.requestHolder.params).adSize);
                    }
                    return;
                } catch (RemoteException e) {
                    // Gives callers one checked exception type for adapter failures across all
                    // formats.
                    throw new AdapterException(e);
                }
            case 1:
                {
                    // The load goes to the adapter field inside NativeAdAdapter, not to the
                    // wrapper itself.
                    NativeAdAdapter nativeAdAdapter = (NativeAdAdapter) holder.adapter;
                    AdRequestParams params = (AdRequestParams) request.requestHolder.params;
                    // Serialised before the try block, so a null serverParameters throws
                    // NullPointerException unwrapped rather than as AdapterException.
                    String serverParameters = config.serverParameters.toString();
                    String extras = zzbw.zzl(config.extras);
                    zzl adRequest = params.adRequest;
                    RtbAdapterProxy proxy = (RtbAdapterProxy) holder.listener;
                    try {
                        nativeAdAdapter.adapter.loadAd(new AdErrorReporter(context), adRequest, serverParameters, extras, proxy);
                        return;
                    } catch (Throwable th) {
                        throw new AdapterException(th);
                    }
                }
            default:
                {
                    Object adapter = holder.adapter;
                    try {
                        AdapterCallback callback = holder.listener;
                        RtbAdapter rtbAdapter = (RtbAdapter) adapter;
                        String adapterId = config.adapterId;
                        JSONObject serverParameters = config.serverParameters;
                        rtbAdapter.setAdapterId(adapterId);
                        // adExtra holds the VersionInfo given to the adType 2 constructor.
                        int clientVersion = ((VersionInfo) this.adExtra).clientVersion;
                        Flag minVersionFlag = Flags.nativeOptionsMinVersion;
                        // Versions below the flag's minimum get loadNativeAd without native
                        // options; equal or higher versions get loadNativeAdWithOptions. Example:
                        // with a minimum of 5, clientVersion 4 picks loadNativeAd and
                        // clientVersion 5 picks the options variant. A null flag value throws on
                        // intValue.
                        if (clientVersion < ((Integer) zzba.zzc().get(minVersionFlag)).intValue()) {
                            rtbAdapter.loadNativeAd(config.bidResponse, serverParameters.toString(), ((AdRequestParams) request.requestHolder.params).adRequest, new AdErrorReporter(context), new NativeRtbCallback(this, holder), (RtbAdapterProxy) callback);
                        } else {
                            // nativeAdOptions, from the same AdRequestParams, is the only argument
                            // this call adds over loadNativeAd.
                            rtbAdapter.loadNativeAdWithOptions(config.bidResponse, serverParameters.toString(), ((AdRequestParams) request.requestHolder.params).adRequest, new AdErrorReporter(context), new NativeRtbCallback(this, holder), (RtbAdapterProxy) callback, ((AdRequestParams) request.requestHolder.params).nativeAdOptions);
                        }
                        return;
                    } catch (RemoteException e) {
                        throw new AdapterException(e);
                    }
                }
        }
    }

    /**
     * Builds the ad from the constructor's builder and the objects in adData and adExtra. The
     * holder's AdapterListenerWrapper is wired to the new component's event sources before the ad
     * is returned. Request and template mismatches raise AdConfigException; adapter and task
     * failures raise AdapterException.
     */
    @Override
    public final Object createAd(AdLoadRequest request, AdResponseConfig config, AdapterHolder holder) throws AdConfigException, AdapterException {
        int type = this.adType;
        Object builder = this.componentBuilder;
        switch (type) {
            case 0:
                {
                    Flag interscrollerFlag = Flags.bannerInterscrollerEnabled;
                    View view;
                    // Same test as in requestAd; the two must stay in step, or createAd would look
                    // for an interscroller view while the adapter was asked for a normal banner.
                    if ((Boolean) zzba.zzc().get(interscrollerFlag) && config.isInterscroller) {
                        boolean deferView;
                        try {
                            // Both reads on the BannerAdapter in adExtra can throw
                            // RemoteException. The first result passes through
                            // AdErrorReporter.unwrap to give the View. The second is the boolean
                            // that decides whether the view is replaced by a task on
                            // AdExecutors.MAIN.
                            view = (View) AdErrorReporter.unwrap(((BannerAdapter) this.adExtra).zze());
                            deferView = ((BannerAdapter) this.adExtra).zzf();
                        } catch (RemoteException e) {
                            throw new AdapterException(e);
                        }
                        // A null view is rejected before any component is built, so no event
                        // sources are registered for this request.
                        if (view == null) {
                            Exception e = new Exception("BannerRtbAdapterWrapper interscrollerView should not be null");
                            throw new AdapterException(e);
                        }
                        if (deferView) {
                            // Chains InterscrollerViewTask after an already completed future on
                            // AdExecutors.MAIN. The get() below blocks the calling thread until
                            // that task finishes, and the task's result replaces the view read
                            // above.
                            PendingResult pending = FutureUtils.transform(CompletedFuture.EMPTY, new InterscrollerViewTask(this, view, config, 5), AdExecutors.MAIN);
                            try {
                                view = (View) pending.get();
                            } catch (InterruptedException | ExecutionException e) {
                                throw new AdapterException(e);
                            }
                        }
                    } else {
                        // The non-interscroller banner takes its view from adData, which this
                        // class never assigns for adType 0.
                        view = (View) this.adData;
                    }
                    BannerComponentBuilder bannerBuilder = (BannerComponentBuilder) builder;
                    String adapterName = holder.adapterName;
                    // AdRequestModule carries the request, config and adapter name into the
                    // component; all three createAd branches build it the same way.
                    AdRequestModule requestModule = new AdRequestModule(request, config, adapterName);
                    HolderSupplier holderSupplier = new HolderSupplier(5, holder);
                    // Only the first response size is used; an empty sizes list throws
                    // IndexOutOfBoundsException here.
                    ResponseSize size = (ResponseSize) config.sizes.get(0);
                    BannerViewModule viewModule = new BannerViewModule(view, null, holderSupplier, size);
                    // Requires the builder to be a BannerComponentBuilderImpl; its parent and self
                    // references seed the new BannerComponent.
                    BannerComponentBuilderImpl builderImpl = (BannerComponentBuilderImpl) bannerBuilder;
                    RendererFactory parent = builderImpl.parent;
                    BannerComponentBuilderImpl self = builderImpl.self;
                    // The view is set on the component's view holder right after construction,
                    // before any event source is read.
                    BannerComponent component = new BannerComponent(parent, self, requestModule, viewModule);
                    ((AdViewHolder) component.adViewHolderProvider.zzb()).setAdView(view);
                    // The ten sources go to EventSources by position: click, impression, failure,
                    // load, open, app event, close, video, metadata, revenue. Reordering the
                    // arguments would mix up event kinds. Open comes from a component method and
                    // app events from the parent's banner provider; all others come from component
                    // providers.
                    AdapterListenerWrapper listenerWrapper = (AdapterListenerWrapper) holder.listener;
                    AdClickSource clickEvents = (AdClickSource) component.clickSourceProvider.zzb();
                    AdImpressionSource impressionEvents = (AdImpressionSource) component.impressionSourceProvider.zzb();
                    AdFailureSource failureEvents = (AdFailureSource) component.failureSourceProvider.zzb();
                    AdLoadSource loadEvents = (AdLoadSource) component.loadSourceProvider.zzb();
                    AdOpenSource openEvents = component.openSource();
                    AppEventSource appEvents = (AppEventSource) component.parent.bannerAppEventSourceProvider.zzb();
                    AdCloseSource closeEvents = (AdCloseSource) component.closeSourceProvider.zzb();
                    VideoEventSource videoEvents = (VideoEventSource) component.videoSourceProvider.zzb();
                    AdMetadataSource metadataEvents = (AdMetadataSource) component.metadataSourceProvider.zzb();
                    AdRevenueSource revenueEvents = (AdRevenueSource) component.revenueSourceProvider.zzb();
                    listenerWrapper.setEventSources(new EventSources(clickEvents, impressionEvents, failureEvents, loadEvents, openEvents, appEvents, closeEvents, videoEvents, metadataEvents, revenueEvents));
                    // The banner is created only after the wrapper is connected to the sources.
                    return component.createBanner();
                }
            case 1:
                {
                    String adapterName = holder.adapterName;
                    AdRequestModule requestModule = new AdRequestModule(request, config, adapterName);
                    // AdapterLoadTask captures this instance and the holder, and ConfigModule
                    // carries it into the component that the AdComponentFactory creates.
                    AdapterLoadTask loadTask = new AdapterLoadTask(3, this, holder);
                    ConfigModule configModule = new ConfigModule(23, loadTask, null, false);
                    AdComponent component = ((AdComponentFactory) builder).create(requestModule, configModule);
                    ListenerRegistry loadedListeners = (AdLoadedListeners) component.adLoadedListenersProvider.zzb();
                    NativeAdAdapter adapter = (NativeAdAdapter) holder.adapter;
                    // Registers an AdapterCallbackTask for the native adapter on the component's
                    // loaded listeners, using the executor that the adType 1 constructor stored in
                    // adExtra.
                    loadedListeners.addListener(new AdapterCallbackTask(0, adapter), (Executor) this.adExtra);
                    AdapterListenerWrapper listenerWrapper = (AdapterListenerWrapper) holder.listener;
                    AdClickSource clickEvents = (AdClickSource) component.clickSourceProvider.zzb();
                    AdImpressionSource impressionEvents = (AdImpressionSource) component.impressionSourceProvider.zzb();
                    AdFailureSource failureEvents = (AdFailureSource) component.failureSourceProvider.zzb();
                    AdLoadSource loadEvents = (AdLoadSource) component.loadSourceProvider.zzb();
                    AdOpenSource openEvents = (AdOpenSource) component.openSourceProvider.zzb();
                    AppEventSource appEvents = (AppEventSource) component.parent.appEventSourceProvider.zzb();
                    AdCloseSource closeEvents = (AdCloseSource) component.closeSourceProvider.zzb();
                    VideoEventSource videoEvents = (VideoEventSource) component.videoSourceProvider.zzb();
                    AdMetadataSource metadataEvents = (AdMetadataSource) component.metadataSourceProvider.zzb();
                    AdRevenueSource revenueEvents = (AdRevenueSource) component.revenueSourceProvider.zzb();
                    // The same ten kinds, in the same order as the banner path, but wrapped in
                    // AdComponentEventSources; app events come from the component's parent.
                    listenerWrapper.setEventSources(new AdComponentEventSources(clickEvents, impressionEvents, failureEvents, loadEvents, openEvents, appEvents, closeEvents, videoEvents, metadataEvents, revenueEvents));
                    return component.createAd();
                }
            default:
                {
                    // RTB native requires the string "6" among the request's native templates.
                    // Because the list holds strings, the integer is converted first. Failing the
                    // check throws AdConfigException with code 2 before anything is built.
                    if (!((AdRequestParams) request.requestHolder.params).nativeTemplates.contains(Integer.toString(6))) {
                        throw new AdConfigException(2, "Unified must be used for RTB.");
                    }
                    // The mapper is built from the NativeAdapterAd in adData and supplies the
                    // template id checked next.
                    NativeAdMapper mapper = NativeAdMapper.from((NativeAdapterAd) this.adData);
                    AdRequestParams params = (AdRequestParams) request.requestHolder.params;
                    String templateId = Integer.toString(mapper.getTemplateId());
                    // The mapped ad's own template must also be requested. Example: templates
                    // {"6"} and a mapper id of 8 give "8", which is absent, so code 1 is thrown; a
                    // mapper id of 6 passes because the first check already found "6".
                    if (!params.nativeTemplates.contains(templateId)) {
                        throw new AdConfigException(1, "No corresponding native ad listener");
                    }
                    // Assemble the native ad component graph for this request.
                    NativeComponentBuilder nativeBuilder = (NativeComponentBuilder) builder;
                    String adapterName = holder.adapterName;
                    // From here on every provider is built by hand instead of through
                    // nativeBuilder. builderImpl.parent supplies the shared executors, context,
                    // clock, network and config providers; selfRef supplies the component's own
                    // providers and listener sets.
                    AdRequestModule requestModule = new AdRequestModule(request, config, adapterName);
                    MapperSupplier mapperSupplier = new MapperSupplier(29, mapper);
                    NativeAdapterAd nativeAd = (NativeAdapterAd) this.adData;
                    NativeAdModule nativeAdModule = new NativeAdModule(null, null, nativeAd);
                    NativeComponentBuilderImpl builderImpl = (NativeComponentBuilderImpl) nativeBuilder;
                    RendererFactory parent = builderImpl.parent;
                    NativeComponentBuilderImpl component = builderImpl.selfRef;
                    // Four RequestModuleProvider views over the same requestModule are used below,
                    // told apart by their second argument: requestProvider (0), configProvider
                    // (1), adapterProvider (2) and responseProvider (3).
                    RequestModuleProvider requestProvider = new RequestModuleProvider(requestModule, 0);
                    CachedProvider requestConfig = component.requestConfigProvider;
                    ConstantModule constantModule = parent.constantModule;
                    // requestSignals feeds two listeners: requestListener here for the request
                    // source, and requestOpenListener for the open source.
                    CachedProvider requestSignals = CachedProvider.of(new BiProvider(requestConfig, requestProvider, 1));
                    CachedProvider requestListener = CachedProvider.of(new DerivedProvider(requestSignals, 24));
                    int capacity = SetProvider.DEFAULT_CAPACITY;
                    // Every event kind uses the same pattern. Single listener providers go in the
                    // first list and the component's whole listener sets in the second; a
                    // SetProvider merges both, and a ListenerSetProvider turns the result into the
                    // source. Initial capacities only presize the lists, so adding an entry needs
                    // no other change.
                    List requestListeners = new ArrayList<>(1);
                    List requestListenerSets = new ArrayList<>(2);
                    requestListenerSets.add(component.requestListenerSet);
                    requestListenerSets.add(component.requestTrackerSet);
                    requestListeners.add(requestListener);
                    SetProvider requestSetProvider = new SetProvider(requestListeners, requestListenerSets);
                    CachedProvider requestSource = CachedProvider.of(new ListenerSetProvider(requestSetProvider, 3));
                    // One clock and backgroundExecutor pair backs the ListenerProvider instances
                    // for load, click, failure, report, impression, close and revenue, which
                    // differ only in their third argument.
                    CachedProvider clock = CachedProvider.of(ClockModule.INSTANCE);
                    CachedProvider backgroundExecutor = parent.backgroundExecutorProvider;
                    CachedProvider loadListener = CachedProvider.of(new ListenerProvider(clock, backgroundExecutor, 4));
                    RequestModuleProvider responseProvider = new RequestModuleProvider(requestModule, 3);
                    RequestModuleProvider adapterProvider = new RequestModuleProvider(requestModule, 2);
                    ContextProvider contextProvider = parent.contextProvider;
                    CachedProvider contextSignals = CachedProvider.of(new ContextDerivedProvider(contextProvider, 16));
                    CachedProvider scheduledExecutor = CachedProvider.of(ScheduledExecutorModule.INSTANCE);
                    AppInfoProvider appInfo = parent.appInfoProvider;
                    CachedProvider deviceInfo = parent.deviceInfoProvider;
                    CachedProvider parentClock = parent.clockProvider;
                    // deviceSignals combines context, app info, context-derived signals, a
                    // scheduled executor, device info and the parent clock. requestInfo layers the
                    // SDK config, network, request and adapter views and the component's ad config
                    // on top of it.
                    CachedProvider deviceSignals = CachedProvider.of(new SignalProvider(contextProvider, appInfo, contextSignals, scheduledExecutor, deviceInfo, parentClock));
                    CachedProvider sdkConfig = parent.sdkConfigProvider;
                    CachedProvider network = parent.networkProvider;
                    CachedProvider adConfig = component.adConfigProvider;
                    CachedProvider requestInfo = CachedProvider.of(new SignalProvider(sdkConfig, network, requestProvider, adapterProvider, deviceSignals, adConfig));
                    IntConstantProvider firstConstant = new IntConstantProvider(1);
                    ConstantModule constants = new ConstantModule(29);
                    CachedProvider executor = parent.backgroundExecutorProvider;
                    CachedProvider assetConfig = component.nativeAssetConfigProvider;
                    CachedProvider mainExecutor = parent.mainExecutorProvider;
                    CachedProvider nativeOptions = component.nativeOptionsProvider;
                    CachedProvider componentAdConfig = component.adConfigProvider;
                    NativeSettings nativeSettings = component.nativeSettings;
                    // nativeAssets is one instance shared by the load, click, failure, ad event,
                    // open and revenue graphs through DerivedProvider wrappers with different
                    // second arguments, so it must exist before any of those lists are filled.
                    CachedProvider nativeAssets = CachedProvider.of(new NativeAssetProvider(contextProvider, executor, parentClock, responseProvider, requestProvider, assetConfig, requestInfo, firstConstant, constants, mainExecutor, nativeOptions, componentAdConfig, nativeSettings));
                    DerivedProvider assetLoadListener = new DerivedProvider(nativeAssets, 17);
                    WebViewFactory webViewFactory = parent.webViewFactory;
                    CachedProvider webViewSignals = CachedProvider.of(new BiProvider(requestProvider, webViewFactory, 0));
                    DerivedProvider webViewLoadListener = new DerivedProvider(webViewSignals, 27);
                    // Load listeners: the component's own load listener plus the clock-based,
                    // asset and web view listeners; the sets are the component's load listener and
                    // load tracker sets.
                    List loadListeners = new ArrayList<>(4);
                    List loadListenerSets = new ArrayList<>(2);
                    loadListeners.add(component.loadListener);
                    loadListenerSets.add(component.loadListenerSet);
                    loadListenerSets.add(component.loadTrackerSet);
                    loadListeners.add(loadListener);
                    loadListeners.add(assetLoadListener);
                    loadListeners.add(webViewLoadListener);
                    SetProvider loadSetProvider = new SetProvider(loadListeners, loadListenerSets);
                    // loadSource is also the input of the close listeners further down, so it must
                    // be created before closeSource.
                    CachedProvider loadSource = CachedProvider.of(new ListenerSetProvider(loadSetProvider, 4));
                    ContextProvider loaderContext = parent.contextProvider;
                    CachedProvider storage = parent.storageProvider;
                    CachedProvider scheduler = parent.scheduledExecutorProvider;
                    CachedProvider loaderSdkConfig = parent.sdkConfigProvider;
                    // clickTracker and nativeLoader are combined four times, for click, failure,
                    // metadata and revenue tracking, each as a separate CombinedProvider told
                    // apart by its third argument.
                    CachedProvider clickTracker = CachedProvider.of(new SignalProvider(loaderContext, storage, scheduler, responseProvider, requestProvider, loaderSdkConfig));
                    ContextProvider trackerContext = parent.contextProvider;
                    CachedProvider session = parent.sessionProvider;
                    CachedProvider loaderConfig = component.nativeLoaderConfig;
                    CachedProvider nativeLoader = CachedProvider.of(new NativeLoaderProvider(trackerContext, storage, responseProvider, requestProvider, loaderSdkConfig, session, loaderConfig));
                    CachedProvider clickListener = CachedProvider.of(new CombinedProvider(clickTracker, nativeLoader, 7));
                    CachedProvider clockClickListener = CachedProvider.of(new ListenerProvider(clock, backgroundExecutor, 3));
                    CachedProvider cookies = parent.cookieProvider;
                    ComponentContext componentContext = component.componentContext;
                    // The cookie-derived provider joins as a whole set, so cookieClickListeners
                    // goes into the set list, not the single-listener list.
                    CachedProvider cookieSignals = CachedProvider.of(new CookieProvider(cookies, componentContext, 1));
                    CachedProvider cookieClickListeners = CachedProvider.of(new DerivedProvider(cookieSignals, 23));
                    DerivedProvider assetClickListener = new DerivedProvider(nativeAssets, 16);
                    List clickListeners = new ArrayList<>(5);
                    List clickListenerSets = new ArrayList<>(3);
                    clickListeners.add(component.clickListener);
                    clickListeners.add(component.clickTracker);
                    clickListenerSets.add(component.clickListenerSet);
                    clickListenerSets.add(component.clickTrackerSet);
                    clickListeners.add(clickListener);
                    clickListeners.add(clockClickListener);
                    clickListenerSets.add(cookieClickListeners);
                    clickListeners.add(assetClickListener);
                    // Click source: five single listeners and three sets, matching the list
                    // capacities.
                    SetProvider clickSetProvider = new SetProvider(clickListeners, clickListenerSets);
                    CachedProvider clickSource = CachedProvider.of(new ListenerSetProvider(clickSetProvider, 0));
                    CachedProvider failureListener = CachedProvider.of(new CombinedProvider(clickTracker, nativeLoader, 8));
                    CachedProvider clockFailureListener = CachedProvider.of(new ListenerProvider(clock, backgroundExecutor, 6));
                    CachedProvider clockReportListener = CachedProvider.of(new ListenerProvider(clock, backgroundExecutor, 9));
                    // adSession is the same instance given to the report set here and to
                    // NativeAdProvider at the end.
                    CachedProvider adSession = CachedProvider.of(AdSessionModule.INSTANCE);
                    WrappedProvider sessionReportListener = new WrappedProvider(adSession, 14);
                    List reportListeners = new ArrayList<>(2);
                    List reportListenerSets = new ArrayList<>(1);
                    reportListenerSets.add(component.failureReporterSet);
                    reportListeners.add(clockReportListener);
                    reportListeners.add(sessionReportListener);
                    SetProvider reportSetProvider = new SetProvider(reportListeners, reportListenerSets);
                    // failureReporter ties the report set to the request view, and its derived
                    // listener joins the failure listeners, so the report graph must come before
                    // the failure source.
                    CachedProvider failureReporter = CachedProvider.of(new LinkedProvider(reportSetProvider, requestProvider, 2));
                    DerivedProvider reporterFailureListener = new DerivedProvider(failureReporter, 12);
                    DerivedProvider assetFailureListener = new DerivedProvider(nativeAssets, 19);
                    List failureListeners = new ArrayList<>(6);
                    List failureListenerSets = new ArrayList<>(2);
                    failureListeners.add(component.failureListener);
                    failureListeners.add(component.failureTracker);
                    failureListenerSets.add(component.failureListenerSet);
                    failureListenerSets.add(component.failureTrackerSet);
                    failureListeners.add(failureListener);
                    failureListeners.add(clockFailureListener);
                    failureListeners.add(reporterFailureListener);
                    failureListeners.add(assetFailureListener);
                    SetProvider failureSetProvider = new SetProvider(failureListeners, failureListenerSets);
                    // Failure source: six single listeners (two from the component, the combined
                    // tracker listener, the clock listener, the reporter listener and the asset
                    // listener) and two component sets.
                    CachedProvider failureSource = CachedProvider.of(new ListenerSetProvider(failureSetProvider, 2));
                    DerivedProvider assetEventListener = new DerivedProvider(nativeAssets, 21);
                    List adEventListeners = new ArrayList<>(1);
                    List adEventListenerSets = new ArrayList<>(1);
                    adEventListenerSets.add(component.adEventListenerSet);
                    adEventListeners.add(assetEventListener);
                    SetProvider adEventSetProvider = new SetProvider(adEventListeners, adEventListenerSets);
                    // adEventSource is consumed only by NativeRequestProvider below.
                    CachedProvider adEventSource = CachedProvider.of(new ListenerSetProvider(adEventSetProvider, 18));
                    CachedProvider reportNetwork = parent.networkProvider;
                    CachedProvider networkSignals = CachedProvider.of(new BiProvider(requestProvider, reportNetwork, 2));
                    DerivedProvider networkListener = new DerivedProvider(networkSignals, 15);
                    List networkListeners = new ArrayList<>(1);
                    new ArrayList<>(1).add(component.reportListenerSet);
                    networkListeners.add(networkListener);
                    int networkCapacity = SetProvider.DEFAULT_CAPACITY;
                    // Impressions get only the clock-based listener plus the component's
                    // impression set; impressionSource is later read by NativeViewProvider and by
                    // the wrapper.
                    CachedProvider clockImpressionListener = CachedProvider.of(new ListenerProvider(clock, backgroundExecutor, 10));
                    List impressionListeners = new ArrayList<>(1);
                    List impressionListenerSets = new ArrayList<>(1);
                    impressionListenerSets.add(component.impressionListenerSet);
                    impressionListeners.add(clockImpressionListener);
                    SetProvider impressionSetProvider = new SetProvider(impressionListeners, impressionListenerSets);
                    CachedProvider impressionSource = CachedProvider.of(new ListenerSetProvider(impressionSetProvider, 19));
                    CachedProvider requestOpenListener = CachedProvider.of(new DerivedProvider(requestSignals, 25));
                    DerivedProvider assetOpenListener = new DerivedProvider(nativeAssets, 20);
                    List openListeners = new ArrayList<>(6);
                    List openListenerSets = new ArrayList<>(4);
                    openListeners.add(component.openListener);
                    openListenerSets.add(component.openListenerSet);
                    openListeners.add(component.openTracker);
                    openListeners.add(component.openLogger);
                    openListenerSets.add(component.openTrackerSet);
                    openListenerSets.add(component.openLoggerSet);
                    openListenerSets.add(component.openMonitorSet);
                    openListeners.add(component.openMonitor);
                    openListeners.add(requestOpenListener);
                    openListeners.add(assetOpenListener);
                    SetProvider openSetProvider = new SetProvider(openListeners, openListenerSets);
                    // Open source: six single listeners and four sets, four of each from the
                    // component plus the request and asset listeners; it feeds both
                    // NativeRequestProvider and the wrapper.
                    CachedProvider openSource = CachedProvider.of(new ListenerSetProvider(openSetProvider, 5));
                    // Close listeners are derived from loadSource in two steps, then joined with a
                    // clock-based listener and the component's close set.
                    CachedProvider loadCloseSignals = CachedProvider.of(new DerivedProvider(loadSource, 11));
                    DerivedProvider loadCloseListener = new DerivedProvider(loadCloseSignals, 22);
                    CachedProvider clockCloseListener = CachedProvider.of(new ListenerProvider(clock, backgroundExecutor, 8));
                    List closeListeners = new ArrayList<>(2);
                    List closeListenerSets = new ArrayList<>(1);
                    closeListenerSets.add(component.closeListenerSet);
                    closeListeners.add(loadCloseListener);
                    closeListeners.add(clockCloseListener);
                    SetProvider closeSetProvider = new SetProvider(closeListeners, closeListenerSets);
                    CachedProvider closeSource = CachedProvider.of(new ListenerSetProvider(closeSetProvider, 9));
                    // mapperProvider exposes the mapper from mapperSupplier. The video and image
                    // paths each take a MapperProvider view of it (1 and 0), and the image
                    // provider, renderers, binders and NativeAdProvider also use it directly.
                    NativeMapperProvider mapperProvider = new NativeMapperProvider(7, mapperSupplier);
                    MapperProvider videoMapper = new MapperProvider(mapperProvider, 1);
                    VideoListenerProvider videoListener = new VideoListenerProvider(videoMapper, backgroundExecutor);
                    List videoListeners = new ArrayList<>(1);
                    List videoListenerSets = new ArrayList<>(1);
                    videoListenerSets.add(component.videoListenerSet);
                    videoListeners.add(videoListener);
                    SetProvider videoSetProvider = new SetProvider(videoListeners, videoListenerSets);
                    // The video source comes from VideoSourceProvider straight from the set, not
                    // through ListenerSetProvider.
                    CachedProvider videoSource = CachedProvider.of(new VideoSourceProvider(videoSetProvider));
                    CachedProvider metadataListener = CachedProvider.of(new CombinedProvider(clickTracker, nativeLoader, 6));
                    List metadataListeners = new ArrayList<>(1);
                    // Metadata has no component sets, so an empty list is passed; its single
                    // listener is the combined tracker variant.
                    List metadataListenerSets = Collections.EMPTY_LIST;
                    metadataListeners.add(metadataListener);
                    SetProvider metadataSetProvider = new SetProvider(metadataListeners, metadataListenerSets);
                    CachedProvider metadataSource = CachedProvider.of(new ListenerSetProvider(metadataSetProvider, 12));
                    CachedProvider clockRevenueListener = CachedProvider.of(new ListenerProvider(clock, backgroundExecutor, 5));
                    DerivedProvider assetRevenueListener = new DerivedProvider(nativeAssets, 18);
                    List revenueListeners = new ArrayList<>(2);
                    List revenueListenerSets = new ArrayList<>(1);
                    revenueListenerSets.add(component.revenueListenerSet);
                    revenueListeners.add(clockRevenueListener);
                    revenueListeners.add(assetRevenueListener);
                    SetProvider revenueSetProvider = new SetProvider(revenueListeners, revenueListenerSets);
                    // Not wrapped in CachedProvider.of; its only consumer is
                    // RevenueSourceProvider, together with the tracker set and the parent clock.
                    ListenerSetProvider revenueListenerSource = new ListenerSetProvider(revenueSetProvider, 1);
                    CachedProvider revenueTracker = CachedProvider.of(new CombinedProvider(clickTracker, nativeLoader, 5));
                    List revenueTrackers = new ArrayList<>(1);
                    List revenueTrackerSets = Collections.EMPTY_LIST;
                    revenueTrackers.add(revenueTracker);
                    SetProvider revenueTrackerSetProvider = new SetProvider(revenueTrackers, revenueTrackerSets);
                    CachedProvider revenueClock = parent.clockProvider;
                    CachedProvider revenueSource = CachedProvider.of(new RevenueSourceProvider(revenueListenerSource, revenueTrackerSetProvider, revenueClock, 5));
                    RequestModuleProvider configProvider = new RequestModuleProvider(requestModule, 1);
                    CachedProvider adSize = component.adSizeProvider;
                    CachedProvider componentClock = component.clockProvider;
                    // adSpec draws on the request, config and adapter views, the component's ad
                    // size and the component's clock.
                    AdSpecProvider adSpec = new AdSpecProvider(requestProvider, configProvider, adSize, adapterProvider, componentClock, 1);
                    List disclosureListeners = new ArrayList<>(1);
                    List disclosureListenerSets = new ArrayList<>(1);
                    disclosureListenerSets.add(component.disclosureListenerSet);
                    disclosureListeners.add(component.disclosureListener);
                    SetProvider disclosureSetProvider = new SetProvider(disclosureListeners, disclosureListenerSets);
                    ListenerSetProvider disclosureSource = new ListenerSetProvider(disclosureSetProvider, 6);
                    EventLogger eventLogger = component.eventLogger;
                    // Gathers the response and request views, the request, open, disclosure and ad
                    // event sources, the event logger, adSpec and the clock. It is
                    // NativeAdProvider's first argument, so all of these must exist before the
                    // delegate is set.
                    NativeRequestProvider nativeRequest = new NativeRequestProvider(responseProvider, requestProvider, requestSource, openSource, eventLogger, adSpec, clock, disclosureSource, adEventSource);
                    NativeAdModuleProvider nativeAdAssets = new NativeAdModuleProvider(nativeAdModule, 0);
                    NativeAdModuleProvider nativeAdImages = new NativeAdModuleProvider(nativeAdModule, 1);
                    NativeAdModuleProvider nativeAdOptions = new NativeAdModuleProvider(nativeAdModule, 2);
                    CachedProvider viewRequestConfig = component.requestConfigProvider;
                    VersionProvider version = parent.versionProvider;
                    ComponentContext viewContext = component.componentContext;
                    // The native view needs the failure, click and impression sources, so those
                    // graphs are built first; NativeAdProvider receives the wrapper, not the view
                    // itself.
                    CachedProvider nativeView = CachedProvider.of(new NativeViewProvider(nativeAdAssets, nativeAdImages, nativeAdOptions, failureSource, clickSource, impressionSource, viewRequestConfig, requestProvider, version, viewContext));
                    WrappedProvider nativeViewWrapper = new WrappedProvider(nativeView, 15);
                    CachedProvider requestId = CachedProvider.of(new RequestIdProvider(requestProvider, 1));
                    IntConstantProvider secondConstant = new IntConstantProvider(2);
                    IntConstantProvider thirdConstant = new IntConstantProvider(3);
                    MapperProvider imageMapper = new MapperProvider(mapperProvider, 0);
                    CachedProvider imageMapperProvider = CachedProvider.of(new NativeMapperProvider(6, imageMapper));
                    AppInfoProvider imageAppInfo = parent.appInfoProvider;
                    ComponentContext imageContext = component.componentContext;
                    CachedProvider imageExecutor = parent.backgroundExecutorProvider;
                    // Combines requestId and mapperProvider with two integer constants, the
                    // background executor and the cached image mapper.
                    NativeImageProvider nativeImages = new NativeImageProvider(imageAppInfo, imageContext, requestId, mapperProvider, secondConstant, thirdConstant, imageExecutor, imageMapperProvider);
                    // Providers below refer back to the native ad through this delegate, which is set once the ad provider exists.
                    DelegateProvider nativeAdDelegate = new DelegateProvider();
                    // These five providers receive nativeAdDelegate while it is still empty, so
                    // they must not read from it before setDelegate below.
                    CachedProvider nativeRenderer = CachedProvider.of(new NativeRendererProvider(configProvider, nativeAdDelegate, mapperProvider, 1));
                    CachedProvider fallbackRenderer = CachedProvider.of(new NativeRendererProvider(configProvider, nativeAdDelegate, mapperProvider, 0));
                    CachedProvider bindScheduler = parent.scheduledExecutorProvider;
                    CachedProvider scheduledBinder = CachedProvider.of(new NativeBinderProvider(configProvider, nativeAdDelegate, mapperProvider, bindScheduler, 9));
                    CachedProvider mapperLink = CachedProvider.of(new LinkedProvider(nativeAdDelegate, mapperProvider, 9));
                    ContextProvider binderContext = parent.contextProvider;
                    CachedProvider imageBinder = CachedProvider.of(new NativeBinderProvider(binderContext, mapperProvider, nativeImages, nativeAdDelegate, 8));
                    ComponentContext linkContext = component.componentContext;
                    LinkedProvider contextLink = new LinkedProvider(binderContext, linkContext, 7);
                    AdViewFactory adViewFactory = component.adViewFactory;
                    CachedProvider bindMainExecutor = parent.mainExecutorProvider;
                    VersionProvider bindVersion = parent.versionProvider;
                    CachedProvider renderer = parent.rendererProvider;
                    // Closes the cycle: NativeAdProvider depends on the renderers and binders
                    // above, which reach the native ad through the delegate. nativeAdDelegate may
                    // be read only after this call, which the return statement relies on.
                    DelegateProvider.setDelegate(nativeAdDelegate,
                            CachedProvider.of(new NativeAdProvider(nativeRequest, imageExecutor, mapperProvider, nativeViewWrapper, nativeImages, requestId, adViewFactory, nativeRenderer, fallbackRenderer, scheduledBinder, mapperLink, imageBinder,
                            contextLink, bindMainExecutor, bindVersion, binderContext, imageMapperProvider, adSession, renderer)));
                    // The sources read here are the ones built above, except app events, which
                    // come from the component.
                    AdapterListenerWrapper listenerWrapper = (AdapterListenerWrapper) holder.listener;
                    AdClickSource clickEvents = (AdClickSource) clickSource.zzb();
                    AdImpressionSource impressionEvents = (AdImpressionSource) impressionSource.zzb();
                    AdFailureSource failureEvents = (AdFailureSource) failureSource.zzb();
                    AdLoadSource loadEvents = (AdLoadSource) loadSource.zzb();
                    AdOpenSource openEvents = (AdOpenSource) openSource.zzb();
                    AppEventSource appEvents = (AppEventSource) component.appEventSourceProvider.zzb();
                    AdCloseSource closeEvents = (AdCloseSource) closeSource.zzb();
                    VideoEventSource videoEvents = (VideoEventSource) videoSource.zzb();
                    AdMetadataSource metadataEvents = (AdMetadataSource) metadataSource.zzb();
                    AdRevenueSource revenueEvents = (AdRevenueSource) revenueSource.zzb();
                    listenerWrapper.setEventSources(new EventSources(clickEvents, impressionEvents, failureEvents, loadEvents, openEvents, appEvents, closeEvents, videoEvents, metadataEvents, revenueEvents));
                    // The ad is read through the delegate, so it is whatever NativeAdProvider
                    // produces, cast to NativeAd.
                    return (NativeAd) nativeAdDelegate.zzb();
                }
        }
    }
}
