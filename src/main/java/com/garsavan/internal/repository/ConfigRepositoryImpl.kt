/*
 * Loads remote configuration for the current session and keeps an on-disk copy ready for the next
 * one. init() races the Init API against a short timeout, falls back to ConfigCache, and forces
 * holdout when both fail; a usable response goes through applyInitResponse, which records holdout,
 * outcome, ad units and mediation settings, after which a cached trial strategy may be seeded.
 * refreshCache(), guarded by an atomic flag and a cooldown, runs attemptCacheRefresh to reuse or
 * fetch an init response, fetch a strategy and save both. Strategy changes pass through
 * seedStrategy, which bumps a StateFlow counter for observers, and the outcome, settings and
 * ad-unit getters return null until init() has run.
 */
package com.garsavan.internal.repository

import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.ads.internal.model.Strategy
import com.garsavan.internal.backend.ConfigApiClient
import com.garsavan.internal.backend.RequestPolicy
import com.garsavan.internal.backend.model.AdUnitsRegistered
import com.garsavan.internal.backend.model.ConfigDeviceInfo
import com.garsavan.internal.backend.model.ConfigInitRequest
import com.garsavan.internal.backend.model.ConfigInitResponse
import com.garsavan.internal.backend.model.FetchStrategyRequest
import com.garsavan.internal.backend.model.FetchStrategyResponse
import com.garsavan.internal.backend.model.InitOutcome
import com.garsavan.internal.backend.model.MediationSettings
import com.garsavan.internal.debug.RemoteDebugLog
import com.garsavan.internal.initialization.InitResponse
import com.garsavan.internal.service.DeviceInfoProvider
import com.garsavan.internal.service.TimeProvider
import com.garsavan.internal.service.UniqueIdGenerator
import com.garsavan.internal.util.GarsavanLogger
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Loads the remote config at startup, falls back to the on-disk cache when the Init API
 * is unavailable, and refreshes the cache in the background.
 */
internal class ConfigRepositoryImpl(
    private val configApiClient: ConfigApiClient,
    private val cacheManager: ConfigCache,
    private val mediationType: GarsavanMediationInfo.GarsavanMediationType,
    private val userId: String,
    private val version: String,
    private val unitySdkVersion: String? = null,
    private val timeZone: TimeZone,
    private val locale: Locale,
    private val timeProvider: TimeProvider,
    private val deviceInfoProvider: DeviceInfoProvider,
    private val isNetworkAvailable: () -> Boolean = { true },
    private val uniqueIdGenerator: () -> String = { UniqueIdGenerator().invoke() },
    private val remoteDebugLog: () -> RemoteDebugLog = { RemoteDebugLog.Noop },
) : ConfigRepository {

    // Holdout until an init response says otherwise.
    private var holdout = true

    // Session-stable request id used when no strategy request id is known.
    private val clientGeneratedSessionId: String by lazy { uniqueIdGenerator() }

    // Holds only network responses, never cached ones, so attemptCacheRefresh can reuse it instead
    // of calling the Init API again.
    @Volatile private var successfulInitResponse: ConfigInitResponse? = null
    // Written only by seedStrategy; getRequestId prefers its request id over the session id.
    @Volatile private var currentStrategy: Strategy? = null
    // Set by applyInitResponse to FRESH or CACHE, or to FORCE_HOLDOUT by init's no-cache path.
    private var initOutcome: InitOutcome? = null
    private var registeredAdUnits: AdUnitsRegistered? = null
    private var mediationSettings: MediationSettings? = null

    // Compared by identity in attemptCacheRefresh so the same init object is not saved twice for a
    // holdout user.
    @Volatile private var lastCachedInit: ConfigInitResponse? = null
    // Null means no refresh has run yet, so isStrategyRefreshDue returns true for the first
    // refresh.
    @Volatile private var lastStrategyFetchTime: Long? = null
    // Keeps the recovery event at most once per repository instance, however many refreshes
    // succeed.
    private var rescueCacheSignalled = false

    // Incremented every time a strategy is seeded
    private val _strategyUpdates = MutableStateFlow(0)
    // The value is only a change counter; observers react to a new value by reading getStrategy().
    // StateFlow conflates, so two quick seeds may reach a slow collector as one update.
    private val strategyUpdates: StateFlow<Int> = _strategyUpdates

    // Lets only one refreshCache call run attemptCacheRefresh at a time; concurrent callers return
    // at once.
    private val refreshInProgress = AtomicBoolean(false)

    private suspend fun applyInitResponse(
        initResponse: ConfigInitResponse,
        usedCachedData: Boolean,
        dataTimestamp: Long?,
        didTimeout: Boolean
    ): ConfigInitResult {
        val inHoldout = initResponse.inHoldout
        // A cached response is not kept here, so a later attemptCacheRefresh fetches a fresh init
        // instead of writing the stale one back.
        if (!usedCachedData) {
            successfulInitResponse = initResponse
        }
        holdout = inHoldout
        // Cache-based startup is recorded as CACHE, which later makes attemptCacheRefresh report
        // its recovery.
        initOutcome = if (usedCachedData) InitOutcome.CACHE else InitOutcome.FRESH
        registeredAdUnits = initResponse.adUnitsRegistered
        mediationSettings = extractMediationSettings(initResponse)

        // Both variants carry the same flags; only the holdout flag of the response chooses
        // between them.
        val initResult = if (inHoldout) {
            InitResponse.Holdout(usedCachedData, dataTimestamp)
        } else {
            InitResponse.Trial(usedCachedData, dataTimestamp)
        }
        // forcedHoldout is false on this path; warmStartSeeded is left at its default and filled
        // in by init through copy.
        return ConfigInitResult(
            initResponse = initResult,
            usedCachedData = usedCachedData,
            dataTimestamp = dataTimestamp,
            mediationSettings = mediationSettings,
            registeredAdUnits = registeredAdUnits,
            forcedHoldout = false,
            timedOut = didTimeout
        )
    }

    /**
     * Refreshes the cache for the next session: reuses the in-memory init response (or fetches
     * one), fetches a fresh strategy for trial users and stores both.
     */
    private suspend fun attemptCacheRefresh() {
        // Evaluated before any fetch: true after a CACHE or FORCE_HOLDOUT startup and also when
        // init has not run, since initOutcome is then null.
        val shouldSignalFailedCacheRefreshRescue = initOutcome != InitOutcome.FRESH
        // Get existing response or fetch a new one if needed
        val latestInitResponse = successfulInitResponse ?: run {
            // Uses the background policy rather than init's fast one; a null result makes the
            // whole refresh return with the cache untouched.
            val fetched = fetchInitOnce(ConfigApiClient.BACKGROUND_POLICY)
            if (fetched != null) successfulInitResponse = fetched
            fetched
        } ?: return
        // Trial status comes from this session's state, not the newly fetched response, so a user
        // does not switch groups mid-session.
        val isCurrentHoldout = holdout
        val initInHoldout = latestInitResponse.inHoldout
        val isTrialUser = !isCurrentHoldout

        // Skip the strategy fetch when both the current state and the init response are holdout
        val freshStrategyBundle = if (!(isCurrentHoldout && initInHoldout)) {
            // A new id per fetch; it is saved with the strategy so a warm start in the next
            // session seeds under the same id.
            val newRequestId = uniqueIdGenerator()
            fetchStrategyOnce(newRequestId)
                ?.takeIf { it.hasAdUnits() }
                ?.let { Pair(newRequestId, it) }
        } else {
            null
        }
        // No usable strategy: trial users keep the old cache, others cache the init response alone
        if (freshStrategyBundle == null) {
            // Returning here leaves the existing cached bundle as it was; the cooldown set in
            // refreshCache still applies, so the next attempt waits at least
            // STRATEGY_REFRESH_INTERVAL_MS.
            if (isTrialUser) {
                GarsavanLogger.warn(TAG, "Cache refresh: strategy unavailable, leaving cache for retry")
                return
            }

            // Nothing to do if this init response is already cached
            if (latestInitResponse === lastCachedInit) {
                return
            }
            cacheManager.save(latestInitResponse)
            lastCachedInit = latestInitResponse
        } else {
            // Update cache with the complete new bundle and seed memory
            val (requestId, response) = freshStrategyBundle

            cacheManager.save(latestInitResponse, response, requestId)
            lastCachedInit = latestInitResponse

            if (isTrialUser) {
                // Only trial sessions adopt the new strategy in memory; the holdout case only
                // writes it to disk.
                seedStrategy(requestId, response)
            }
        }
        // Log and report recovery after a fallback init
        GarsavanLogger.info(TAG, "Cache refresh: cache is fresh for next session")
        // Only reached when something was saved, so the event means the cache really was replaced
        // after a fallback startup.
        if (shouldSignalFailedCacheRefreshRescue && !rescueCacheSignalled) {
            rescueCacheSignalled = true
            remoteDebugLog().info(
                "config_init_cache_refreshed",
                "Background config cache refresh succeeded after first-init fallback",
            )
        }
    }

    private fun buildInitRequest(): ConfigInitRequest {
        // A missing country is sent as an empty string rather than being left out.
        val country = deviceInfoProvider.country ?: ""
        return ConfigInitRequest(
            clientId = userId,
            deviceInfo = createDeviceInfo(country)
        )
    }

    private fun buildStrategyRequest(requestId: String, countryCode: String): FetchStrategyRequest {
        return FetchStrategyRequest(
            clientId = userId,
            requestId = requestId,
            deviceInfo = createDeviceInfo(countryCode)
        )
    }

    // Shared by Init and Fetch Strategy requests so both describe the device the same way.
    private fun createDeviceInfo(countryCode: String): ConfigDeviceInfo {
        return ConfigDeviceInfo(
            timezone = timeZone.id,
            language = locale.toLanguageTag(),
            osVersion = version,
            unitySdkVersion = unitySdkVersion,
            countryCode = countryCode,
            platform = "android"
        )
    }

    // The mediation type chosen at construction decides which block of the response is read; a
    // missing block gives null settings rather than defaults.
    private fun extractMediationSettings(initResponse: ConfigInitResponse): MediationSettings? {
        return when (mediationType) {
            GarsavanMediationInfo.GarsavanMediationType.MAX -> {
                val maxSettings = initResponse.applovin ?: return null
                // A null or blank bid floor key falls back to DEFAULT_BID_FLOOR_KEY.
                MediationSettings(
                    autoRetryHighCpm = maxSettings.autoRetryHighCpm,
                    backToBackHighCpm = maxSettings.backToBackHighCpm,
                    overrideBidFloorKey = maxSettings.overrideBidFloorKey?.takeIf { it.isNotBlank() } ?: DEFAULT_BID_FLOOR_KEY,
                )
            }
            GarsavanMediationInfo.GarsavanMediationType.LevelPlay -> {
                // LevelPlay settings set no bid floor key, unlike the MAX branch.
                val levelPlaySettings = initResponse.levelplay ?: return null
                MediationSettings(
                    autoRetryHighCpm = levelPlaySettings.autoRetryHighCpm,
                    backToBackHighCpm = levelPlaySettings.backToBackHighCpm,
                )
            }
        }
    }

    private suspend fun fetchInitOnce(policy: RequestPolicy): ConfigInitResponse? {
        return guardedApiCall(
            offlineLog = "Device offline, skipping Init API call",
            errorLog = "Init API error",
        ) {
            // The request is built inside the call, so the country is read at each attempt.
            configApiClient.fetchInit(buildInitRequest(), policy)
        }
    }

    private suspend fun fetchStrategyOnce(
        requestId: String,
    ): FetchStrategyResponse? {
        return guardedApiCall(
            offlineLog = "Device offline, skipping Fetch Strategy API call",
            errorLog = "Fetch Strategy error",
        ) {
          // The request is built inside guardedApiCall, so the country is read only when the
          // network check passes.
          val request =  buildStrategyRequest(
                requestId = requestId,
                countryCode = deviceInfoProvider.country ?: ""
            )
            configApiClient.fetchStrategy(
               request
            )
        }
    }

    /**
     * Invokes [call] only when the network is available; returns null when offline, on a failed
     * result or on an exception (which is logged via [GarsavanLogger]). Cancellation is rethrown.
     */
    private suspend fun <T : Any> guardedApiCall(
        offlineLog: String,
        errorLog: String,
        call: suspend () -> Result<T>,
    ): T? {
        // Checked before calling, so offline init returns null at once and moves to the cache
        // without waiting for the timeout.
        if (!isNetworkAvailable()) {
            GarsavanLogger.info(TAG, offlineLog)
            return null
        }
        return try {
            // A failed Result becomes null without a log line; only thrown exceptions are logged
            // below.
            call().getOrNull()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {

            GarsavanLogger.warn(TAG, "$errorLog: ${e.message}")
            null
        }
    }

    // Example: last fetch at 1_000_000 ms and now 1_100_000 gives 100_000, below 120_000, so
    // false; at 1_120_000 it becomes true.
    private fun isStrategyRefreshDue(): Boolean {
        lastStrategyFetchTime?.let { lastFetch ->
            return timeProvider.currentTimeMillis() - lastFetch >= STRATEGY_REFRESH_INTERVAL_MS
        }
        return true
    }

    private fun seedStrategy(requestId: String, response: FetchStrategyResponse) {
        // Replaces the strategy before bumping the counter, so observers reading getStrategy()
        // after the update see the new one.
        currentStrategy = Strategy.fromResponse(requestId, response)
        _strategyUpdates.update { it + 1 }  // Notify observers
    }

    // Returns whether a strategy was seeded; absent cache, a holdout cached init and a cache
    // without strategy each skip.
    private fun seedTrialStrategyFromCache(cached: ConfigCache.CachedData?): Boolean {
        if (cached == null) {
            GarsavanLogger.info(TAG, "Warm start skipped: no cache")
            return false
        }
        if (cached.initResponse.inHoldout) {
            GarsavanLogger.info(TAG, "Warm start skipped: cached init is HOLDOUT")
            return false
        }
        val strategy = cached.strategyResponse
        if (strategy == null) {
            GarsavanLogger.info(TAG, "Warm start skipped: cache has no strategy")
            return false
        }
        // Older cache entries may lack a request id, so the session id is used to keep the seeded
        // strategy identifiable.
        val seedRequestId = cached.strategyRequestId ?: clientGeneratedSessionId
        seedStrategy(seedRequestId, strategy)
        GarsavanLogger.info(
            TAG,
            "Warm start: seeded cached TRIAL strategy (requestId=$seedRequestId)"
        )
        return true
    }

    override fun getInitOutcome(): InitOutcome? = initOutcome

    override fun getMediationSettings(): MediationSettings? = mediationSettings

    override fun getRegisteredAdUnits(): AdUnitsRegistered? = registeredAdUnits

    // Before any strategy is seeded, every call returns the same lazily generated session id.
    override fun getRequestId(): String = currentStrategy?.requestId ?: clientGeneratedSessionId

    override fun getStrategy(): Strategy? = currentStrategy

    override fun getStrategyUpdates(): StateFlow<Int> = strategyUpdates

    // Never throws for API failures; every path returns a result, forced holdout included.
    override suspend fun init(): ConfigInitResult {
        GarsavanLogger.info(TAG, "Initializing...")

        var apiCompleted = false
        // withTimeoutOrNull returns null both on timeout and when fetchInitOnce itself returns
        // null; the flag set in also tells the two apart.
        val fetchedInitResponse = withTimeoutOrNull(FAST_INIT_TIMEOUT_MS) {
            fetchInitOnce(ConfigApiClient.FAST_POLICY).also {
                apiCompleted = true   // first assignment, no race
            }
        }
        // Example: offline, fetchInitOnce returns null quickly, apiCompleted is true, so
        // didTimeout is false; a call still pending after 5000 ms leaves apiCompleted false, so
        // didTimeout is true.
        val didTimeout = fetchedInitResponse == null && !apiCompleted

        var cachedData: ConfigCache.CachedData? = null
        val (initResponse, usedCachedData, dataTimestamp) = when {
            fetchedInitResponse != null -> Triple(fetchedInitResponse, false, null as Long?)
            else -> {
                if (didTimeout) GarsavanLogger.warn(TAG, "Init API timed out after ${FAST_INIT_TIMEOUT_MS}ms")
                GarsavanLogger.warn(TAG, "Init API unavailable, trying cache")

                // The read is kept in cachedData so the warm-start step reuses it instead of
                // reading the cache again.
                val data = cacheManager.get()
                cachedData = data
                if (data != null) {
                    GarsavanLogger.info(TAG, "Using cached Init response (timestamp: ${data.timestamp})")
                    Triple(data.initResponse, true, data.timestamp)
                } else {
                    GarsavanLogger.warn(TAG, "No valid cache, forcing HOLDOUT")

                    remoteDebugLog().error(
                        tag = "config_init_forced_holdout",
                        message = "Config Init API failed and no valid cache; forcing HOLDOUT",
                        throwable = null,
                        attrs = mapOf(
                            "didTimeout" to didTimeout,
                            "online" to isNetworkAvailable(),
                        ),
                    )

                    // Holdout is set directly because applyInitResponse is skipped on this path,
                    // leaving settings and ad units null.
                    holdout = true
                    initOutcome = InitOutcome.FORCE_HOLDOUT
                    return ConfigInitResult(
                        initResponse = InitResponse.Holdout(usedCachedData = false, dataTimestamp = null),
                        usedCachedData = false,
                        dataTimestamp = null,
                        mediationSettings = null,
                        registeredAdUnits = null,
                        forcedHoldout = true,
                        timedOut = didTimeout,
                    )
                }
            }
        }

        val baseResult = applyInitResponse(
            initResponse = initResponse,
            usedCachedData = usedCachedData,
            dataTimestamp = dataTimestamp,
            didTimeout = didTimeout,
        )

        // A fresh holdout response never seeds; a cached response seeds from the same cache entry
        val warmStartSeeded = when {
            // The cache entry that supplied the init response also supplies the strategy, so both
            // come from the same snapshot.
            usedCachedData -> seedTrialStrategyFromCache(cachedData)
            // A fresh holdout response never seeds; a fresh trial response reads the cache, since
            // the Init API carries no strategy.
            initResponse.inHoldout -> false
            else -> seedTrialStrategyFromCache(cacheManager.get())
        }

        // A failed warm start is not an error; the strategy can still arrive later through
        // refreshCache.
        return baseResult.copy(warmStartSeeded = warmStartSeeded)
    }

    override fun isHoldout(): Boolean = holdout

    override suspend fun refreshCache() {
        // refreshInProgress is cleared in a finally block — a throwable inside the try (including
        // kotlinx cancellation) must not leave the repository permanently stuck "in progress".
        if (!refreshInProgress.compareAndSet(false, true)) {
            GarsavanLogger.debug(TAG, "Cache refresh already in progress, skipping")
            return
        }

        try {
            // Only one refresh per interval, so frequent callers cost nothing until the cooldown
            // ends.
            if (isStrategyRefreshDue()) {
                try {
                    attemptCacheRefresh()
                } finally {
                    // Start the cooldown even when the attempt fails
                    lastStrategyFetchTime = timeProvider.currentTimeMillis()
                }
            } else {
                GarsavanLogger.debug(TAG, "Cache refresh skipped - within cooldown period")
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            GarsavanLogger.debug(TAG, "Cache refresh failed (non-blocking): ${e.message}")
        } finally {
            refreshInProgress.set(false)
        }
    }


    companion object {
        private const val TAG = "ConfigRepository"
        /**
         * Upper bound on waiting for the Init API at startup before the cache is used.
         */
        private const val FAST_INIT_TIMEOUT_MS = 5000L
        /**
         * Two minutes between background refresh attempts, counted from the end of the last one,
         * successful or not.
         */
        private const val STRATEGY_REFRESH_INTERVAL_MS = 120_000L
        // Bid floor key used when the AppLovin settings carry none
        private const val DEFAULT_BID_FLOOR_KEY = "jC7Fp"
    }
}
