/*
 * Builds and holds the SDK's process-wide object graph. The first call to init resolves endpoints,
 * installs an activity tracker, and wires storage, session, networking, device info, events,
 * remote debug logging and analytics in dependency order. When mediation info is present, it also
 * builds the config, mediation and fullscreen ad stack. Later init calls keep the first config and
 * can only add the ads layer once. Most components are lateinit or lazy, so they must not be read
 * before init has run, and several receive provider lambdas so they see values assigned later in
 * the sequence.
 */
package com.garsavan.internal.di

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import androidx.lifecycle.ProcessLifecycleOwner
import com.applovin.sdk.AppLovinSdk
import com.garsavan.GarsavanAnalytics
import com.garsavan.GarsavanInitConfig
import com.garsavan.GarsavanSdk
import com.garsavan.GarsavanUserGroup
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdsInternal
import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.ads.internal.ConsentSnapshotProvider
import com.garsavan.ads.internal.GarsavanAdsImpl
import com.garsavan.ads.internal.PrivacySettings
import com.garsavan.ads.internal.adapter.AdInstanceManager
import com.garsavan.ads.internal.adapter.AdInstanceManagerImpl
import com.garsavan.ads.internal.adapter.ContinuousLoadingStrategy
import com.garsavan.ads.internal.adapter.FullscreenAdapter
import com.garsavan.ads.internal.adapter.FullscreenAdapterImpl
import com.garsavan.ads.internal.adapter.MediationInitializer
import com.garsavan.ads.internal.adapter.applovin.AppLovinAdReviewReporter
import com.garsavan.ads.internal.adapter.applovin.AppLovinExpirationReporter
import com.garsavan.ads.internal.adapter.applovin.ApplovinFunctions
import com.garsavan.ads.internal.adapter.applovin.ApplovinInitializer
import com.garsavan.ads.internal.adapter.levelplay.LevelPlayInitializer
import com.garsavan.ads.internal.service.FullscreenAdLoader
import com.garsavan.ads.mediation.GarsavanApplovinFunctions
import com.garsavan.internal.AnalyticsImpl
import com.garsavan.internal.ApplicationLifecycleObserver
import com.garsavan.internal.backend.ConfigApiClient
import com.garsavan.internal.backend.EventsApiClient
import com.garsavan.internal.backend.IngestHost
import com.garsavan.internal.backend.IngestHostSelector
import com.garsavan.internal.coroutines.DispatcherProvider
import com.garsavan.internal.debug.AxiomDebugLogClient
import com.garsavan.internal.debug.RemoteDebugLog
import com.garsavan.internal.debug.RemoteDebugLogImpl
import com.garsavan.internal.debug.UserSampler
import com.garsavan.internal.initialization.CustomDomain
import com.garsavan.internal.initialization.ProdOrDevEnvironment
import com.garsavan.internal.network.ConnectivityMonitor
import com.garsavan.internal.repository.ConfigCache
import com.garsavan.internal.repository.ConfigRepository
import com.garsavan.internal.repository.ConfigRepositoryImpl
import com.garsavan.internal.repository.EventRepository
import com.garsavan.internal.service.CachedGaidProvider
import com.garsavan.internal.service.DefaultGaidProvider
import com.garsavan.internal.service.DeviceInfoProvider
import com.garsavan.internal.service.SessionManager
import com.garsavan.internal.service.SystemTimeProvider
import com.garsavan.internal.service.TestUserChecker
import com.garsavan.internal.service.TimeProvider
import com.garsavan.internal.service.UniqueIdGenerator
import com.garsavan.internal.storage.InMemoryLocalStorage
import com.garsavan.internal.storage.LocalStorage
import com.garsavan.internal.storage.LocalStorageImpl
import com.garsavan.internal.util.AndroidHandler
import com.garsavan.internal.util.GarsavanLogger
import java.io.UnsupportedEncodingException
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

/**
 * Simple dependency injection container for SDK components.
 *
 * Initialization is synchronized; later init calls keep the original config.
 */
internal object DependencyContainer {

    private const val TAG = "DependencyContainer"

    /** Percentage of users whose remote debug log is shipped. */
    private const val REMOTE_DEBUG_SAMPLE_PERCENT = 1

    /** Debug property that ships this user's remote log regardless of sample bucket. */
    private const val PROPERTY_REMOTE_DEBUG_LOG_FORCE = "debug.garsavan.remote_log_force"

    /** Scope for fast SDK operations — init, analytics, etc. Uses IO dispatcher. */
    val sdkScope: CoroutineScope = CoroutineScope(DispatcherProvider().io + SupervisorJob())

    /**
     * Separate scope for ads operations.
     */
    val adsScope: CoroutineScope = CoroutineScope(DispatcherProvider().io + SupervisorJob())

    /**
     * Read and written only inside the synchronized init, so a second concurrent call waits and
     * then takes the already-initialized branch.
     */
    private var isInitialized = false

    // Ads layer state
    private var isAdsInitialized = false

    lateinit var analytics: GarsavanAnalytics
    /**
     * A caller may set this before init; init installs its own weak-reference-backed provider only
     * when this is still null.
     */
    var currentActivityProvider: (() -> Activity?)? = null

    val timeProvider: TimeProvider by lazy { SystemTimeProvider() }
    val applicationLifecycleObserver: ApplicationLifecycleObserver by lazy {
        // Evaluated the first time EventsApiClient is constructed inside init, so the observer
        // attaches to the process lifecycle during the first init.
        ApplicationLifecycleObserver(sdkScope, ProcessLifecycleOwner.get().lifecycle)
    }
    val testUserChecker: TestUserChecker by lazy { TestUserChecker() }

    /**
     * Calls getInstance on each invocation and reads the lateinit context, so it works only after
     * init has assigned context.
     */
    private val applovinSdkProvider: () -> AppLovinSdk = { AppLovinSdk.getInstance(context) }

    // Ads components (created during initialization with ads)

    val applovinInitializer: ApplovinInitializer by lazy {
        // Shared by every MAX setup; initializeAdsComponents reuses this same lazy instance as the
        // mediation initializer instead of creating a new one.
        ApplovinInitializer(
            applovinSdkProvider = applovinSdkProvider,
            contextProvider = { context },
        )
    }
    val uniqueIdGenerator: UniqueIdGenerator by lazy { UniqueIdGenerator() }
    val privacySettings: PrivacySettings by lazy { PrivacySettings() }

    /**
     * Assigned only by initializeAdsComponents, so it stays uninitialized in analytics-only mode.
     */
    lateinit var applovinFunctions: GarsavanApplovinFunctions

    lateinit var garsavanAds: GarsavanAdsInternal

    /**
     * Holds the config from the first successful init; later calls compare against it and never
     * replace it.
     */
    private var storedConfig: GarsavanInitConfig? = null
    private var unitySdkVersion: String? = null
    /**
     * Always the application context, so the container does not keep an Activity alive.
     */
    lateinit var context: Context
        private set
    lateinit var baseEndpoint: String
        private set
    lateinit var ingestHosts: List<IngestHost>
        private set
    lateinit var storage: LocalStorage
        private set
    lateinit var sessionManager: SessionManager
        private set
    lateinit var connectivityMonitor: ConnectivityMonitor
        private set
    lateinit var eventsApiClient: EventsApiClient
        private set

    lateinit var deviceInfoProvider: DeviceInfoProvider
        private set
    lateinit var eventRepository: EventRepository
        private set
    lateinit var configApiClient: ConfigApiClient
        private set
    lateinit var configRepository: ConfigRepository
        private set
    lateinit var mediationInitializer: MediationInitializer
        private set
    lateinit var fullscreenAdapter: FullscreenAdapter
        private set
    lateinit var interstitialAdLoader: FullscreenAdLoader
        private set
    lateinit var rewardedAdLoader: FullscreenAdLoader
        private set

    /**
     * Remote debug log: the Axiom-backed client for sampled or forced users,
     * otherwise Noop.
     */
    var remoteDebugLog: RemoteDebugLog = RemoteDebugLog.Noop
        /**
         * Stays Noop until init assigns the real value; components built earlier read it through
         * lambdas, so they switch to the new value without being rebuilt.
         */
        private set

    /**
     * A weak reference so the tracked activity can still be garbage-collected after it is
     * destroyed.
     */
    private var trackedActivityRef: WeakReference<Activity>? = null

    @Synchronized
    @Throws(UnsupportedEncodingException::class)
    fun init(
        context: Context,
        config: GarsavanInitConfig,
        mediationInfo: GarsavanMediationInfo?,
        unitySdkVersion: String? = null,
    ) {
        if (isInitialized) {
            // Configs are compared with equals; a mismatch is only logged, and every component
            // keeps using the first config.
            if (storedConfig != config) {
                GarsavanLogger.error(
                    TAG,
                    "init called with a different GarsavanInitConfig than the original; keeping the original config",
                )
            }

            // In the upgrade path, the ads layer is built from storedConfig rather than the config
            // passed in now, so the apiKey and appId stay consistent with the analytics
            // components.
            if (mediationInfo != null && !isAdsInitialized && storedConfig != null) {
                GarsavanLogger.info(TAG, "Upgrading from analytics-only to full mode with ads")
                initializeAdsComponents(storedConfig!!, mediationInfo)
                isAdsInitialized = true
            }
            return
        }

        storedConfig = config
        this.unitySdkVersion = unitySdkVersion
        val sdkVersion = "2.5.4"
        val versionMessage = if (unitySdkVersion != null) {
            "Garsavan SDK: native v$sdkVersion, unity v$unitySdkVersion"
        } else {
            "Garsavan SDK: v$sdkVersion"
        }
        GarsavanLogger.info(TAG, versionMessage)
        // From here on, this.context is the application context, while the plain parameter context
        // may still be an Activity; later steps use one or the other.
        this.context = context.applicationContext
        // A custom domain in the config parameters takes precedence; otherwise the lambda builds
        // the production endpoint from the appId.
        baseEndpoint = CustomDomain.resolveEndpoint(
            params = config.parameters,
            default = { ProdOrDevEnvironment.PROD.provide(config.appId) },
        )
        // The resulting host list is what EventsApiClient receives, so the endpoint in use can
        // differ from baseEndpoint.
        ingestHosts = IngestHostSelector.hostsFor(
            baseEndpoint = baseEndpoint,
            prodEndpoint = "https://api-global-gateway.prod-eu.sdk.example",
            relayEndpoint = "https://relay.prod-eu.sdk.example",
        )

        // Any failure while registering callbacks is logged and ignored, so activity tracking is
        // optional and init continues either way.
        runCatching {
            val application = context.applicationContext as? Application
            if (application != null) {
                val callbacks = foregroundActivityTracker
                // Unregistering first keeps the same callbacks object from being registered twice
                // if this block ever runs again.
                application.unregisterActivityLifecycleCallbacks(callbacks)
                application.registerActivityLifecycleCallbacks(callbacks)
                // If init receives an Activity, that activity is tracked right away, before any
                // onActivityResumed callback has fired.
                if (context is Activity) {
                    trackedActivityRef = WeakReference(context)
                }

                if (currentActivityProvider == null) {
                    currentActivityProvider = {
                        trackedActivityRef?.get()
                    }
                }
            }
        }.onFailure { error ->
            GarsavanLogger.warn(TAG, "Failed to register ActivityLifecycleCallbacks: ${error.message}", error)
        }

        connectivityMonitor = ConnectivityMonitor(this.context)

        // If the persistent store cannot be created, the SDK keeps running on in-memory storage,
        // and nothing written there survives process death.
        storage = try {
            LocalStorageImpl(context)
        } catch (e: Exception) {
            GarsavanLogger.error(TAG, "DataStore init failed, falling back to in-memory storage", e)
            InMemoryLocalStorage()
        }
        // The fallback uses a fresh in-memory store rather than storage, so session state is not
        // persisted on that path even when storage itself was created.
        sessionManager = try {
            SessionManager(storage, timeProvider)
        } catch (e: Exception) {
            GarsavanLogger.error(TAG, "SessionManager init failed, falling back to defaults", e)
            SessionManager(InMemoryLocalStorage(), timeProvider)
        }
        // EventsApiClient is built before remoteDebugLog is assigned, so it receives a lambda;
        // events sent before that assignment see Noop.
        eventsApiClient = EventsApiClient(
            scope = sdkScope,
            apiKey = config.apiKey,
            hosts = ingestHosts,
            timeProvider = timeProvider,
            lifecycleObserver = applicationLifecycleObserver,
            localStorage = storage,
            connectivityMonitor = connectivityMonitor,
            appId = config.appId,
            sdkVersion = sdkVersion,
            userId = config.internalUserId,
            remoteDebugLogProvider = { remoteDebugLog },
        )
        // The GAID lookup is wrapped in a caching provider that runs on sdkScope.
        deviceInfoProvider = DeviceInfoProvider(
            context = context,
            sessionManager = sessionManager,
            gaidProvider = CachedGaidProvider(
                delegate = DefaultGaidProvider(context),
                scope = sdkScope,
            ),
            unitySdkVersion = unitySdkVersion,
        )
        // The smart-floor flag is computed on each call. It is null when no smart floors exist,
        // false for the HOLDOUT group and true for any other group.
        eventRepository = EventRepository(
            eventSender = eventsApiClient,
            appId = config.appId,
            timeProvider = timeProvider,
            userId = config.internalUserId,
            sdkVersion = sdkVersion,
            deviceInfoProvider = deviceInfoProvider,
            uniqueIdGenerator = uniqueIdGenerator,
            isSmartFloorEnabled = {
                GarsavanSdk.getSmartFloors()?.let { it.userGroup != GarsavanUserGroup.HOLDOUT }
            },
        )

        // This must come after eventRepository is created, because the real debug log receives
        // eventRepository directly.
        remoteDebugLog = createRemoteDebugLog(config.appId, config.internalUserId)

        analytics = AnalyticsImpl(sdkScope, eventRepository)

        // In ads mode, isAdsInitialized is set only after initializeAdsComponents returns without
        // throwing.
        if (mediationInfo != null) {
            initializeAdsComponents(config, mediationInfo)
            isAdsInitialized = true
        }

        // This is set last, so an exception earlier in init leaves it false and the next call runs
        // the full sequence again.
        isInitialized = true
    }

    /**
     * Builds the remote debug log for this user: a real client when the user is
     * sampled or the debug force property is set, otherwise Noop. The force
     * property is only checked for users outside the sample.
     */
    private fun createRemoteDebugLog(appId: String, userId: String): RemoteDebugLog = try {
        // The user is put in a bucket from their userId, so the same user gets the same decision
        // in every session.
        val sampled = UserSampler.isSampled(userId, REMOTE_DEBUG_SAMPLE_PERCENT)
        // Thanks to short-circuiting, the system property is read only for users outside the
        // sample; the string parses as true only when it equals "true", ignoring case.
        val forced = !sampled && AndroidHandler.getAndroidSystemProperty(PROPERTY_REMOTE_DEBUG_LOG_FORCE).toBoolean()
        if (forced) {
            GarsavanLogger.warn(TAG, "remoteDebugLog forced via $PROPERTY_REMOTE_DEBUG_LOG_FORCE")
        }
        // Noop for ordinary users, so only the 1 percent sample, or a device with the property
        // set, builds the network client below.
        if (!sampled && !forced) {
            RemoteDebugLog.Noop
        } else {
            // The dataset and token come from the environment resolved from the appId.
            val environment = ProdOrDevEnvironment.resolve(appId)
            RemoteDebugLogImpl(
                scope = sdkScope,
                client = AxiomDebugLogClient(
                    ingestBase = "https://eu-central-1.aws.edge.axiom.co",
                    dataset = environment.axiomDataset,
                    apiToken = environment.axiomToken,
                ),
                eventRepository = eventRepository,
                appId = appId,
                userId = userId,
                sdkVersion = "2.5.4",
                // Lazy: the config repository exists only once ads components are initialized.
                isHoldoutProvider = {
                    if (::configRepository.isInitialized) configRepository.isHoldout() else null
                },
                timestampProvider = { timeProvider.currentTimeMillis() },
            )
        }
    } catch (e: Exception) {
        // Any exception while building the client leaves remote logging as Noop instead of failing
        // init.
        GarsavanLogger.warn(TAG, "remoteDebugLog init failed; using Noop", e)
        RemoteDebugLog.Noop
    }

    /**
     * Initialize all ads-related components (mediation, ad loading, etc.).
     *
     * Called from [init] when mediationInfo is provided, either on the first
     * call or on a later call that upgrades from analytics-only mode.
     */
    private fun initializeAdsComponents(config: GarsavanInitConfig, mediationInfo: GarsavanMediationInfo) {
        // This is set before anything else in the method, so mediationType reflects the requested
        // mediator even if a later constructor throws.
        mediationType = mediationInfo.mediationType
        val mediatorName = mediationInfo.mediationType.mediatorName

        configApiClient = ConfigApiClient(
            apiKey = config.apiKey,
            appId = config.appId,
            baseEndpoint = baseEndpoint,
            remoteDebugLogProvider = { remoteDebugLog },
        )
        val configCache = ConfigCache(
            localStorage = storage,
            timeProvider = timeProvider,
            userId = config.internalUserId,
        )
        // Once this is assigned, the isHoldoutProvider in the remote debug log returns a real
        // value instead of null.
        configRepository = ConfigRepositoryImpl(
            configApiClient = configApiClient,
            cacheManager = configCache,
            mediationType = mediationInfo.mediationType,
            userId = config.internalUserId,
            version = "2.5.4",
            unitySdkVersion = unitySdkVersion,
            timeZone = TimeZone.getDefault(),
            locale = Locale.getDefault(),
            timeProvider = timeProvider,
            deviceInfoProvider = deviceInfoProvider,
            isNetworkAvailable = { connectivityMonitor.isOnline },
            uniqueIdGenerator = { uniqueIdGenerator() },
            remoteDebugLog = { remoteDebugLog },
        )
        // The providers are lambdas because mediationInitializer is assigned further down; they
        // must not be invoked before this method finishes.
        val appLovinAdReviewReporter = AppLovinAdReviewReporter(
            eventRepository = eventRepository,
            adsScope = adsScope,
            isHoldoutProvider = { configRepository.isHoldout() },
            initOutcomeProvider = { configRepository.getInitOutcome() },
            countryCodeProvider = { mediationInitializer.getCountryCode() },
        )
        // Only MAX mediation gets an expiration reporter; for LevelPlay, null is passed to the
        // instance manager and the ads facade.
        val appLovinExpirationReporter = when (mediationInfo.mediationType) {
            GarsavanMediationInfo.GarsavanMediationType.MAX ->
                AppLovinExpirationReporter(isHoldout = { configRepository.isHoldout() })
            else -> null
        }
        applovinFunctions = ApplovinFunctions(
            context = context,
            applovinSdkProvider = applovinSdkProvider,
            mediationInfo = mediationInfo,
            activityProvider = { currentActivityProvider?.invoke() },
            reviewReporter = appLovinAdReviewReporter,
        )
        // This is a bound reference to snapshot on one provider instance, and that same function
        // is shared by the instance manager, both loaders and the facade.
        val consentSnapshotProvider = ConsentSnapshotProvider(
            mediationType = mediationInfo.mediationType,
            appContext = context,
            privacySettings = privacySettings,
        )::snapshot
        // The when covers both mediation types with no else branch. MAX reuses the lazy
        // applovinInitializer, while LevelPlay gets a new initializer that falls back to an empty
        // country string when the device country is null.
        mediationInitializer = when (mediationInfo.mediationType) {
            GarsavanMediationInfo.GarsavanMediationType.MAX -> applovinInitializer
            GarsavanMediationInfo.GarsavanMediationType.LevelPlay -> LevelPlayInitializer(
                context = context,
                countryCodeProvider = { deviceInfoProvider.country ?: "" },
                remoteDebugLogProvider = { remoteDebugLog },
            )
        }
        // When the instance manager learns a country code, onCountryReceived pushes it into the
        // mediation initializer, and both loaders then read it back through getCountryCode.
        val adInstanceManager: AdInstanceManager = AdInstanceManagerImpl(
            mediationType = mediationInfo.mediationType,
            context = context,
            uniqueIdGenerator = uniqueIdGenerator,
            onCountryReceived = { code -> mediationInitializer.updateCountryCode(code) },
            configRepository = configRepository,
            appLovinAdReviewReporter = appLovinAdReviewReporter,
            appLovinExpirationReporter = appLovinExpirationReporter,
            consentSnapshotProvider = consentSnapshotProvider,
            remoteDebugLogProvider = { remoteDebugLog },
        )
        // The adapter and its continuous-loading strategy share one adInstanceManager and
        // configRepository, so loading and showing work on the same ad instances.
        fullscreenAdapter = FullscreenAdapterImpl(
            scope = adsScope,
            configRepository = configRepository,
            adInstanceManager = adInstanceManager,
            continuousLoadingStrategy = ContinuousLoadingStrategy(
                adsScope = adsScope,
                adInstanceManager = adInstanceManager,
                configRepository = configRepository,
                connectivityMonitor = connectivityMonitor,
            ),
        )

        // The interstitial loader and the rewarded loader below differ only in ad format type, and
        // they share the adapter, scope and consent provider.
        interstitialAdLoader = FullscreenAdLoader(
            scope = adsScope,
            eventRepository = eventRepository,
            fullscreenAdapter = fullscreenAdapter,
            adFormatType = GarsavanAdFormatType.INTER,
            countryCodeProvider = { mediationInitializer.getCountryCode() },
            mediatorName = mediatorName,
            configRepository = configRepository,
            consentSnapshotProvider = consentSnapshotProvider,
        )
        rewardedAdLoader = FullscreenAdLoader(
            scope = adsScope,
            eventRepository = eventRepository,
            fullscreenAdapter = fullscreenAdapter,
            adFormatType = GarsavanAdFormatType.REWARD,
            countryCodeProvider = { mediationInitializer.getCountryCode() },
            mediatorName = mediatorName,
            configRepository = configRepository,
            consentSnapshotProvider = consentSnapshotProvider,
        )
        // The public ads facade receives the components built above, so it must be created last.
        garsavanAds = GarsavanAdsImpl(
            context = context,
            applovinFunctions = applovinFunctions,
            ioScope = adsScope,
            eventRepository = eventRepository,
            mediationInitializer = mediationInitializer,
            fullscreenAdapter = fullscreenAdapter,
            interstitialAdLoader = interstitialAdLoader,
            rewardedAdLoader = rewardedAdLoader,
            uniqueIdGenerator = uniqueIdGenerator,
            configRepository = configRepository,
            mediationInfo = mediationInfo,
            appLovinAdReviewReporter = appLovinAdReviewReporter,
            appLovinExpirationReporter = appLovinExpirationReporter,
            consentSnapshotProvider = consentSnapshotProvider,
        )
    }

    /**
     * Returns the active mediation type.
     */
    var mediationType: GarsavanMediationInfo.GarsavanMediationType? = null
        /**
         * It stays null until initializeAdsComponents runs, so analytics-only mode reports no
         * mediation type.
         */
        private set

    /**
     * This tracker supplies the default currentActivityProvider with the most recently resumed
     * activity.
     */
    private val foregroundActivityTracker = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

        override fun onActivityStarted(activity: Activity) = Unit

        // Each resume replaces the reference, so the provider returns the activity currently in
        // the foreground.
        override fun onActivityResumed(activity: Activity) {
            trackedActivityRef = WeakReference(activity)
        }

        override fun onActivityPaused(activity: Activity) {
            // The reference is cleared only when the paused activity is the one being tracked, so
            // a pause cannot clear a newer activity's reference.
            if (trackedActivityRef?.get() === activity) {
                trackedActivityRef = null
            }
        }

        override fun onActivityStopped(activity: Activity) = Unit

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

        override fun onActivityDestroyed(activity: Activity) = Unit
    }

    /**
     * It returns null until the first init has stored a config.
     */
    fun getInternalUserId(): String? {
        return storedConfig?.internalUserId
    }
}
