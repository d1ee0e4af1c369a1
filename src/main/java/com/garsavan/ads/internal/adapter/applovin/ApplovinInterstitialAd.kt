/*
 * Wraps an AppLovin MAX interstitial or rewarded ad behind the FullscreenAd interface, turning MAX
 * callbacks into a suspending load result and a stream of show events. The MAX ad is built lazily
 * on first use, and at that point the listeners, expiration and review forwarding, disable_* flags
 * and one-time publisher parameters are attached. loadAd resets the per-load state, applies or
 * clears the request-level floor, starts the MAX load and suspends on _loadState until a load
 * callback sets it. One ApplovinCallbacks instance records the latest MaxAd and errors, which the
 * read-only properties derive from, and emits ShowEvents on an unconfined scope. destroy cancels
 * that scope and destroys the MAX ad only if it was built.
 */
package com.garsavan.ads.internal.adapter.applovin

import android.app.Activity
import android.content.Context
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdWaterfallInfo
import com.garsavan.ads.toGarsavanAd
import com.garsavan.ads.internal.ConsentSnapshot
import com.garsavan.ads.internal.adapter.FullscreenAd
import com.garsavan.ads.internal.adapter.ShowEvent
import com.garsavan.internal.coroutines.DispatcherProvider
import com.garsavan.internal.util.GarsavanLogger
import java.util.Locale
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * A null overrideBidFloorKey turns off the request-level floor entirely, even when
 * overrideBidFloor is set.
 */
internal class ApplovinInterstitialAd(
    override val adUnitId: String,
    internal val disableAutoRetry: Boolean,
    /**
     * When `true`, sets MAX's `disable_back_to_back` extra parameter on the underlying ad.
     * Defaults to `false`.
     */
    internal val disableBackToBack: Boolean = false,
    override var overrideBidFloor: Double?,
    private val overrideBidFloorKey: String? = null,
    override var bidFloor: Double,
    override val isFallback: Boolean = false,
    context: Context,
    /**
     * Receives AppLovin ad-review events. `null` disables forwarding.
     */
    private val reviewReporter: AppLovinAdReviewReporter? = null,
    /**
     * Receives the expired and reloaded ad pair whenever MAX replaces an expired ad.
     * `null` disables forwarding.
     */
    private val expirationReporter: AppLovinExpirationReporter? = null,
    /**
     * Builds the underlying MAX ad. `null` (the default) builds it from [context].
     */
    private val adProvider: (() -> MaxFullscreenAd)? = null,
    /**
     * Publisher extra parameters applied once when the underlying ad is first built, after the
     * disable_auto_retries / disable_back_to_back defaults. Cleared after they are applied.
     */
    private var initialExtraParameters: Map<String, String> = emptyMap(),
    /** Pre-create local extra parameters; see [initialExtraParameters]. */
    private var initialLocalExtraParameters: Map<String, Any?> = emptyMap(),
    /** INTER over a MAX interstitial, REWARD over a MAX rewarded ad. */
    private val adFormatType: GarsavanAdFormatType = GarsavanAdFormatType.INTER,
) : FullscreenAd {

    @Volatile
    override var consentSnapshot: ConsentSnapshot = ConsentSnapshot()

    val loadShowCallback: MaxRewardedAdListener
    val revenueCallback: MaxAdRevenueListener

    /**
     * A single callbacks object serves as both the load/show listener and the revenue listener, so
     * both paths write the same maxAdInfo and flows.
     */
    init {
        val callbacks = ApplovinCallbacks()
        loadShowCallback = callbacks
        revenueCallback = callbacks
    }

    @Volatile
    private var maxAdInfo: MaxAd? = null

    @Volatile
    private var maxAdLoadErrorInfo: MaxError? = null

    @Volatile
    private var maxAdShowErrorInfo: MaxError? = null

    /**
     * Maps the last load error to the public error type. It is null before any failure and after
     * each new loadAd reset.
     */
    override val loadError: GarsavanAdError?
        get() = maxAdLoadErrorInfo?.toGarsavanAdError(adUnitId)

    /**
     * For example, message "No fill" with 1500 ms latency gives "No fill. Latency 1.5s".
     */
    override val loadErrorMsg: String?
        get() = maxAdLoadErrorInfo?.let {
            "${it.message}. Latency ${it.requestLatencyMillis.toDuration(DurationUnit.MILLISECONDS)}"
        }

    override val showErrorMsg: String?
        get() = maxAdShowErrorInfo?.message

    /**
     * Falls back to the failed request's latency when no ad was loaded, and is null before the
     * first load result.
     */
    override val latency: Long?
        get() = maxAdInfo?.requestLatencyMillis ?: maxAdLoadErrorInfo?.requestLatencyMillis

    override val creativeId: String?
        get() = maxAdInfo?.creativeId

    override val adFormat: String
        get() = adFormatType.name

    override val adLoadId: String get() = _adLoadId

    /**
     * A blank placement from MAX is reported as null, not as an empty string.
     */
    override val networkPlacement: String?
        get() = maxAdInfo?.networkPlacement?.takeIf { it.isNotBlank() }

    override val waterfallInfo: GarsavanAdWaterfallInfo?
        get() = maxAdInfo?.waterfall?.toGarsavanWaterfallInfo()

    override val placementTag: String?
        get() = maxAdInfo?.placement

    /**
     * Reading this builds the MAX ad if it was not yet built.
     */
    override val isReady: Boolean
        get() = ad.isReady

    override val networkName: String?
        get() = maxAdInfo?.networkName

    override val requestId: String get() = _requestId

    override val revenue: Double?
        get() = maxAdInfo?.revenue

    override val revenuePrecision: String?
        get() = maxAdInfo?.revenuePrecision?.takeIf { it.isNotBlank() }

    /**
     * Runtime parameters go straight to the built ad, but a collision with a managed key is logged
     * first.
     */
    override fun setExtraParameter(key: String, value: String?) {
        warnIfGarsavanManagedKey(key)
        ad.setExtraParameter(key, value)
    }

    /**
     * Local extra parameters are not checked against managed keys.
     */
    override fun setLocalExtraParameter(key: String, value: Any?) {
        ad.setLocalExtraParameter(key, value)
    }

    /**
     * With no replay and no buffer, any event emitted while nobody collects is dropped, so callers
     * should collect the flow returned by showAd before the ad displays.
     */
    private val showFlow = MutableSharedFlow<ShowEvent>()

    /**
     * Returns true on onAdLoaded and false on onAdLoadFailed. It suspends until one of them fires,
     * and a cancelled caller stops waiting without cancelling the MAX load.
     */
    override suspend fun loadAd(adLoadId: String, requestId: String): Boolean {
        // Resetting to null first is required, because first() would otherwise return the previous
        // load's result immediately. It is also the baseline onAdLoadFailed uses to detect a later
        // reload failure.
        _loadState.value = null
        maxAdInfo = null
        maxAdLoadErrorInfo = null
        maxAdShowErrorInfo = null
        _requestId = requestId
        _adLoadId = adLoadId

        // The floor is sent per request, so a value changed by updateBidFloor takes effect only on
        // the next loadAd.
        if (overrideBidFloorKey != null && overrideBidFloor != null) {
            GarsavanLogger.info(
                TAG,
                "Setting request level bid floor for ${ad.adUnitId} ($overrideBidFloorKey=$overrideBidFloor)"
            )
            // The bid floor is sent with two decimals, independent of the device locale.
            val formattedFloor = String.format(Locale.ROOT, "%.2f", overrideBidFloor!!)
            // Example: a floor of 1.5 is sent as "1.50". Locale.ROOT keeps the decimal point even
            // on devices whose locale uses a comma.
            ad.setExtraParameter(overrideBidFloorKey, formattedFloor)
            hasAppliedOverrideBidFloor = true
        } else if (hasAppliedOverrideBidFloor) {
            overrideBidFloorKey?.let {
                ad.setExtraParameter(it, null)
                hasAppliedOverrideBidFloor = false
            }
        }

        // The first access to ad here builds the MAX ad if needed, so the lazy setup always runs
        // before the first load.
        ad.loadAd()

        return _loadState.filterNotNull().first()
    }

    /**
     * Only stores the values; nothing is sent to MAX until the next loadAd.
     */
    override fun updateBidFloor(bidFloor: Double, overrideBidFloor: Double?) {
        this.bidFloor = bidFloor
        this.overrideBidFloor = overrideBidFloor
    }

    override fun showAd(
        activity: Activity,
        placementId: String?,
        customData: String?
    ): SharedFlow<ShowEvent> {
        // MAX may report display events during this call, before the caller has subscribed to the
        // returned flow.
        ad.showAd(placementId, customData, activity)
        return showFlow.asSharedFlow()
    }

    /**
     * Cancelling the scope stops show-event emissions that are still pending.
     */
    override fun destroy() {
        scope.cancel()
        // The MAX ad is destroyed only if it was built, so destroy never builds one.
        if (lazyAd.isInitialized()) ad.destroy()
    }

    /**
     * Reading isReady here builds the MAX ad if it was not yet built.
     */
    override fun toString(): String {
        return "ApplovinInterstitialAd(adUnitId='$adUnitId', revenue=$revenue, networkName='$networkName', adFormat='$adFormat', isReady=$isReady)"
    }

    /**
     * The underlying MAX ad, built on first access.
     */
    private val lazyAd = lazy<MaxFullscreenAd> {
        // An injected provider takes precedence over building the ad from context.
        val ad = adProvider?.invoke() ?: maxFullscreenAd(adFormatType, adUnitId, context)
        ad.setListener(loadShowCallback)
        ad.setRevenueListener(revenueCallback)

        // When MAX replaces an expired ad, keep the reloaded one and report both.
        ad.setExpirationListener { expiredAd, newAd ->
            GarsavanLogger.info(TAG, "onExpiredAdReloaded: ${ad.adUnitId} (revenue ${expiredAd.revenue} -> ${newAd.revenue})")
            // The reloaded ad replaces the cached one, so revenue, network and creative now
            // describe the new ad. Both reported ads carry the current request ids and floor.
            maxAdInfo = newAd
            expirationReporter?.report(
                adFormatType,
                toGarsavanAdInternal(expiredAd, _requestId, _adLoadId, overrideBidFloor, adFormatType.name).toGarsavanAd(),
                toGarsavanAdInternal(newAd, _requestId, _adLoadId, overrideBidFloor, adFormatType.name).toGarsavanAd(),
            )
        }

        // These defaults are set before applyInitialParameters, so a publisher value for the same
        // key overwrites them.
        if (disableAutoRetry) {
            ad.setExtraParameter("disable_auto_retries", "true")
        }

        if (disableBackToBack) {
            ad.setExtraParameter("disable_back_to_back", "true")
        }

        // Forward AppLovin ad-review events when a reporter is wired.
        reviewReporter?.let { reporter ->
            ad.setAdReviewListener { creativeId, reviewedAd ->
                reporter.report(
                    creativeId,
                    toGarsavanAdInternal(reviewedAd, requestId, adLoadId),
                )
            }
        }

        // Runs last so that publisher parameters win over the defaults above.
        applyInitialParameters(ad)
        ad
    }

    private val ad: MaxFullscreenAd by lazyAd

    /**
     * Applies the pre-create parameters to the freshly built [ad] and clears them, so they are
     * applied only once.
     */
    private fun applyInitialParameters(ad: MaxFullscreenAd) {
        // When both maps are empty, nothing is logged or applied.
        if (initialExtraParameters.isEmpty() && initialLocalExtraParameters.isEmpty()) return
        GarsavanLogger.info(
            TAG,
            "Applying ${initialExtraParameters.size} extra / ${initialLocalExtraParameters.size} " +
                "local extra pre-create parameter(s) to $adUnitId (MET-13680)",
        )
        // Each extra key is checked against managed keys before it is set.
        initialExtraParameters.forEach { (key, value) ->
            warnIfGarsavanManagedKey(key)
            ad.setExtraParameter(key, value)
        }
        initialLocalExtraParameters.forEach { (key, value) ->
            ad.setLocalExtraParameter(key, value)
        }
        // Clearing both maps makes the parameters one-shot, even though the lazy block itself runs
        // only once.
        initialExtraParameters = emptyMap()
        initialLocalExtraParameters = emptyMap()
    }

    /**
     * null means no result yet for the current load, true means loaded, false means failed.
     */
    private val _loadState = MutableStateFlow<Boolean?>(null)
    /**
     * This counter only increases: once for each failed reload of an ad that had already produced
     * a load result.
     */
    private val _invalidationCount = MutableStateFlow(0)

    override val invalidationCount: StateFlow<Int> = _invalidationCount.asStateFlow()

    /**
     * Empty until the first loadAd, so events before that point carry empty ids.
     */
    private var _requestId: String = ""
    private var _adLoadId: String = ""

    /**
     * On the unconfined dispatcher, each launch starts running in the MAX callback thread until
     * its first suspension.
     */
    private val scope = CoroutineScope(DispatcherProvider().unconfined)
    /**
     * Records whether MAX currently holds a floor set by this adapter, so that loadAd knows to
     * clear it.
     */
    private var hasAppliedOverrideBidFloor = false

    /**
     * The override floor is shown when present, otherwise the base floor, for example
     * "overrideBidFloor=2.0".
     */
    private fun getBidFloorInfo(): String =
        overrideBidFloor?.let { "overrideBidFloor=$it" } ?: "bidFloor=$bidFloor"

    /**
     * Logs a warning when a publisher extra parameter uses a key that Garsavan also sets: the
     * request-level bid floor key, or an enabled disable_* flag of this adapter.
     */
    private fun warnIfGarsavanManagedKey(key: String) {
        // A bid-floor key match returns early, so only one warning is logged per key.
        if (overrideBidFloorKey != null && key == overrideBidFloorKey) {
            GarsavanLogger.warn(
                TAG,
                "Publisher extra parameter '$key' collides with Garsavan's request-level bid floor for $adUnitId; " +
                    "Garsavan overwrites it on loads with a configured floor",
            )
            return
        }
        // Because && binds tighter than ||, this reads as (auto-retries key and disableAutoRetry)
        // or (back-to-back key and disableBackToBack). For example, "disable_back_to_back" warns
        // only when disableBackToBack is true.
        if (key == "disable_auto_retries" && disableAutoRetry || key == "disable_back_to_back" && disableBackToBack) {
            GarsavanLogger.warn(
                TAG,
                "Publisher extra parameter '$key' collides with Garsavan's per-unit configuration for $adUnitId" +
                    " \u2014 last writer wins (MET-13680)",
            )
        }
    }

    /** Every ad reported to the publisher carries this adapter's format, not MAX's label. */
    private fun toGarsavanAdInternal(maxAd: MaxAd, requestId: String, adLoadId: String, overrideBidFloor: Double? = null, adFormat: String = adFormatType.name) =
        maxAd.toGarsavanAdInternal(requestId, adLoadId, overrideBidFloor, adFormat)

    /**
     * Each show callback converts the MaxAd using the current requestId, adLoadId and
     * overrideBidFloor, not the values from the time of the load.
     */
    private inner class ApplovinCallbacks : MaxRewardedAdListener, MaxAdRevenueListener {

        override fun onAdLoaded(ad: MaxAd) {
            GarsavanLogger.info(TAG, "onAdLoaded: $adUnitId (${getBidFloorInfo()})")

            maxAdInfo = ad
            _loadState.value = true
        }

        // The adUnitId parameter shadows the class property, so the log prints the unit id that
        // MAX passes in.
        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
            GarsavanLogger.info(TAG, "onAdLoadFailed: $adUnitId (${getBidFloorInfo()}), error: ${error.message}")

            maxAdLoadErrorInfo = error
            // The state is read before the overwrite. A non-null value means this load already
            // produced a result, so this failure belongs to a later reload.
            val wasLoaded = _loadState.value != null
            _loadState.value = false

            // Example: a load succeeds (true), then the expired ad's reload fails, so
            // invalidationCount goes from 0 to 1 while loadAd has already returned.
            if (wasLoaded) {
                // An expired ad failed to auto-reload, signal invalidation
                GarsavanLogger.warn(TAG, "Expired ad auto-reload failed for $adUnitId, signaling invalidation")
                _invalidationCount.update { it + 1 }
            }
        }

        override fun onAdDisplayed(ad: MaxAd) {
            GarsavanLogger.info(TAG, "onAdDisplayed: $adUnitId (${getBidFloorInfo()})")

            maxAdInfo = ad
            // Success is emitted on display, not on load, and maxAdInfo is refreshed because the
            // displayed ad may differ from the loaded one.
            scope.launch {
                showFlow.emit(
                    ShowEvent.Success(
                        toGarsavanAdInternal(
                            maxAd = ad,
                            requestId = requestId,
                            adLoadId = adLoadId,
                            overrideBidFloor = overrideBidFloor
                        )
                    )
                )
            }
        }

        override fun onAdClicked(ad: MaxAd) {
            GarsavanLogger.info(TAG, "onAdClicked: $adUnitId (${getBidFloorInfo()})")

            scope.launch {
                showFlow.emit(
                    ShowEvent.Clicked(
                        toGarsavanAdInternal(
                            maxAd = ad,
                            requestId = requestId,
                            adLoadId = adLoadId,
                            overrideBidFloor = overrideBidFloor
                        )
                    )
                )
            }
        }

        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
            GarsavanLogger.info(TAG, "onAdDisplayFailed: $adUnitId (${getBidFloorInfo()}), error: ${error.message}")

            maxAdShowErrorInfo = error

            scope.launch {
                showFlow.emit(
                    ShowEvent.Failed(
                        toGarsavanAdInternal(
                            maxAd = ad,
                            requestId = requestId,
                            adLoadId = adLoadId,
                            overrideBidFloor = overrideBidFloor
                        ),
                        error.toGarsavanAdError(adUnitId)
                    )
                )
            }
        }

        override fun onAdHidden(ad: MaxAd) {
            GarsavanLogger.info(TAG, "onAdHidden: $adUnitId (${getBidFloorInfo()})")

            scope.launch {
                showFlow.emit(
                    ShowEvent.Hidden(
                        toGarsavanAdInternal(
                            maxAd = ad,
                            requestId = requestId,
                            adLoadId = adLoadId,
                            overrideBidFloor = overrideBidFloor
                        )
                    )
                )
            }
        }

        // Revenue reaches the publisher only through showFlow, so it is lost if nobody is
        // collecting at that moment.
        override fun onAdRevenuePaid(ad: MaxAd) {
            GarsavanLogger.info(TAG, "onAdRevenuePaid: $adUnitId (${getBidFloorInfo()}), revenue=${ad.revenue}")
            scope.launch {
                showFlow.emit(
                    ShowEvent.Revenue(
                        toGarsavanAdInternal(
                            maxAd = ad,
                            requestId = requestId,
                            adLoadId = adLoadId,
                            overrideBidFloor = overrideBidFloor
                        )
                    )
                )
            }
        }

        // Emitted whenever MAX reports a reward, with the same conversion as the other show
        // events.
        override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
            GarsavanLogger.info(TAG, "onUserRewarded: $adUnitId (${getBidFloorInfo()})")
            scope.launch {
                showFlow.emit(ShowEvent.Rewarded(toGarsavanAdInternal(ad, requestId, adLoadId, overrideBidFloor)))
            }
        }
    }

    companion object {
        private const val TAG = "ApplovinInterstitialAd"
    }
}
