/*
 * Wraps a LevelPlay interstitial behind the FullscreenAd interface, turning the SDK's listener
 * callbacks into a suspending load result and a shared flow of show events. loadAd clears the
 * state of the previous load, starts the SDK load, and suspends until onAdLoaded or onAdLoadFailed
 * writes a non-null value into the load state. showAd registers the impression listener before
 * asking the SDK to show. Display, click, close, display-failure and impression callbacks are
 * launched on an unconfined scope and emitted into the same show flow. The read-only properties
 * derive revenue, network and error values from volatile fields that the callbacks write.
 */
package com.garsavan.ads.internal.adapter.levelplay

import android.app.Activity
import android.content.Context
import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdWaterfallInfo
import com.garsavan.ads.internal.ConsentSnapshot
import com.garsavan.ads.internal.adapter.FullscreenAd
import com.garsavan.ads.internal.adapter.ShowEvent
import com.garsavan.internal.coroutines.DispatcherProvider
import com.garsavan.internal.util.GarsavanLogger
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.impression.LevelPlayImpressionData
import com.unity3d.mediation.impression.LevelPlayImpressionDataListener
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAdListener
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
import kotlinx.coroutines.launch

internal class LevelPlayInterstitialAd(
    private val context: Context,
    override val adUnitId: String,
    override var bidFloor: Double,
    override var overrideBidFloor: Double? = null,
    override val isFallback: Boolean = false,
    private val adProvider: () -> com.unity3d.mediation.interstitial.LevelPlayInterstitialAd = {
        overrideBidFloor?.let { floor ->
            val config =
                com.unity3d.mediation.interstitial.LevelPlayInterstitialAd.Config.Builder()
                    .setBidFloor(floor)
                    .build()
            com.unity3d.mediation.interstitial.LevelPlayInterstitialAd(adUnitId, config)
        } ?: com.unity3d.mediation.interstitial.LevelPlayInterstitialAd(adUnitId)
    },
    private val onCountryReceived: ((String) -> Unit)? = null,
    private val addImpressionListener: (LevelPlayImpressionDataListener) -> Unit = ::addImpressionDataListener,
    private val removeImpressionListener: (LevelPlayImpressionDataListener) -> Unit = ::removeImpressionDataListener,
) : FullscreenAd {
    // Written by the loaded, displayed, info-changed and closed callbacks and cleared at each
    // loadAd. It is the source of revenue, creativeId and networkName, which are null until a load
    // succeeds.
    @Volatile private var adInfo: LevelPlayAdInfo? = null
    @Volatile private var levelPlayLoadError: LevelPlayAdError? = null
    @Volatile private var showError: LevelPlayAdError? = null

    @Volatile override var consentSnapshot: ConsentSnapshot = ConsentSnapshot()

    private val adFormatType = GarsavanAdFormatType.INTER
    // No replay and no buffer, so an event emitted while nobody collects the flow returned by
    // showAd is lost, and emit suspends until the collectors take it.
    private val showFlow = MutableSharedFlow<ShowEvent>()
    // With the unconfined dispatcher, each launched emission starts on the SDK callback thread and
    // runs there until its first suspension.
    private val scope = CoroutineScope(DispatcherProvider().unconfined)
    // Null means a load is pending, true means loaded and false means failed. loadAd waits for the
    // first non-null value.
    private val _loadState = MutableStateFlow<Boolean?>(null)

    // Never incremented; stays at 0
    override val invalidationCount: StateFlow<Int> = MutableStateFlow(0).asStateFlow()

    // Starts as an empty string until the first loadAd.
    private var _requestId: String = ""
    override val requestId: String get() = _requestId
    private var _adLoadId: String = ""
    override val adLoadId: String get() = _adLoadId

    // The first access from loadAd, showAd, isReady or toString creates the SDK ad and attaches
    // the listener. toString reads isReady, so it can trigger that creation too.
    private val interstitialAd by lazy {
        adProvider().apply {
            setListener(
                object : LevelPlayInterstitialAdListener {
                    override fun onAdClicked(info: LevelPlayAdInfo) {
                        scope.launch { onAdClickedAction(info) }
                    }

                    override fun onAdClosed(info: LevelPlayAdInfo) {
                        adInfo = info
                        // Removing the listener here keeps it from outliving the shown ad when no
                        // matching impression arrived.
                        removeImpressionListener(impressionDataListener)
                        scope.launch {
                            onAdClosedAction(info)
                        }
                    }

                    override fun onAdDisplayFailed(
                        error: LevelPlayAdError,
                        info: LevelPlayAdInfo,
                    ) {
                        showError = error
                        // No close or impression follows a failed display, so the listener is
                        // removed here.
                        removeImpressionListener(impressionDataListener)
                        scope.launch { onAdDisplayFailedAction(info, error) }
                    }

                    override fun onAdDisplayed(info: LevelPlayAdInfo) {
                        adInfo = info
                        scope.launch { onAdDisplayedAction(info) }
                    }

                    override fun onAdInfoChanged(info: LevelPlayAdInfo) {
                        adInfo = info
                    }

                    override fun onAdLoadFailed(error: LevelPlayAdError) {
                        levelPlayLoadError = error
                        // Sets the error before the state, so loadAd's caller can already read
                        // loadError when it resumes with false.
                        _loadState.value = false
                    }

                    override fun onAdLoaded(info: LevelPlayAdInfo) {
                        adInfo = info
                        info.notifyCountry(onCountryReceived)
                        // The ad info is stored before the state changes, so revenue and network
                        // are available once loadAd returns true.
                        _loadState.value = true
                    }
                },
            )
        }
    }

    // It is registered with a global impression source and is only active between showAd and
    // close, display failure, the first matching impression, or destroy.
    private val impressionDataListener: LevelPlayImpressionDataListener =
        object : LevelPlayImpressionDataListener {
            override fun onImpressionSuccess(impressionData: LevelPlayImpressionData) {
                // Impressions from other ad units reach this listener too. Those are ignored, and
                // the listener removes itself after the first match, giving at most one Revenue
                // event per registration.
                if (impressionData.mediationAdUnitId != adUnitId) return
                removeImpressionListener(this)
                scope.launch { onImpressionSuccessAction(impressionData) }
            }
        }

    override val revenue: Double?
        get() = adInfo?.revenue

    override val creativeId: String?
        get() = adInfo?.creativeId

    override val placementTag: String?
        get() = null

    override val networkName: String?
        get() = adInfo?.adNetwork

    override val networkPlacement: String?
        get() = null

    override val revenuePrecision: String?
        get() = adInfo?.precision?.takeIf { it.isNotBlank() }

    override val latency: Long?
        get() = null

    override val loadError: GarsavanAdError?
        get() = levelPlayLoadError?.toGarsavanAdError(adUnitId)

    override val loadErrorMsg: String?
        get() = levelPlayLoadError?.errorMessage

    override val showErrorMsg: String?
        get() = showError?.errorMessage

    override val adFormat: String
        get() = adFormatType.name

    override val waterfallInfo: GarsavanAdWaterfallInfo?
        get() = null

    // Only the stored values change. An SDK ad object that has already been built keeps the config
    // it was created with.
    override fun updateBidFloor(
        bidFloor: Double,
        overrideBidFloor: Double?,
    ) {
        this.bidFloor = bidFloor
        this.overrideBidFloor = overrideBidFloor
    }

    override suspend fun loadAd(
        adLoadId: String,
        requestId: String,
    ): Boolean {
        // Resetting to null before loading keeps first() from returning the previous load's result
        // immediately.
        _loadState.value = null
        adInfo = null
        levelPlayLoadError = null
        showError = null
        // These ids are read later by toAd when show events are built, so they tag events with the
        // most recent load.
        _requestId = requestId
        _adLoadId = adLoadId
        interstitialAd.loadAd()
        // Suspends with no timeout of its own. If the SDK never calls back, cancellation by the
        // caller is the only exit.
        return _loadState.filterNotNull().first()
    }

    override fun showAd(
        activity: Activity,
        placementId: String?,
        customData: String?,
    ): SharedFlow<ShowEvent> {
        // The listener is registered before showing, so an impression reported while the show call
        // runs is not missed.
        addImpressionListener(impressionDataListener)
        interstitialAd.showAd(activity, placementId)
        return showFlow.asSharedFlow()
    }

    override val isReady: Boolean
        get() = interstitialAd.isAdReady

    // Cancelling the scope drops any emissions still pending. Events arriving afterwards are
    // launched into a cancelled scope and never emitted.
    override fun destroy() {
        removeImpressionListener(impressionDataListener)
        scope.cancel()
    }

    override fun setLocalExtraParameter(
        key: String,
        value: Any?,
    ) {
        GarsavanLogger.warn(TAG, "setLocalExtraParameter is not supported on LevelPlay; '$key' dropped for $adUnitId")
    }

    override fun setExtraParameter(
        key: String,
        value: String?,
    ) {
        GarsavanLogger.warn(TAG, "setExtraParameter is not supported on LevelPlay; '$key' dropped for $adUnitId")
    }

    override fun toString(): String =
        "LevelPlayInterstitialAd(" +
            "adUnitId='$adUnitId', " +
            "revenue=$revenue, " +
            "networkName='$networkName', " +
            "adFormat='$adFormat', " +
            "isReady=$isReady" +
            ")"

    // Reads requestId, adLoadId and overrideBidFloor at emission time, so an event reflects the
    // values current when the callback fires.
    private fun LevelPlayAdInfo.toAd() = toGarsavanAdInternal(requestId, adLoadId, adFormat, overrideBidFloor)

    private suspend fun onAdClickedAction(info: LevelPlayAdInfo) = showFlow.emit(ShowEvent.Clicked(info.toAd()))

    private suspend fun onAdClosedAction(info: LevelPlayAdInfo) = showFlow.emit(ShowEvent.Hidden(info.toAd()))

    private suspend fun onAdDisplayFailedAction(info: LevelPlayAdInfo, error: LevelPlayAdError) =
        showFlow.emit(ShowEvent.Failed(info.toAd(), error.toGarsavanAdError(adUnitId)))

    private suspend fun onAdDisplayedAction(info: LevelPlayAdInfo) = showFlow.emit(ShowEvent.Success(info.toAd()))

    // Revenue is built from the impression data rather than from the stored adInfo, unlike the
    // other show events.
    private suspend fun onImpressionSuccessAction(impressionData: LevelPlayImpressionData) =
        showFlow.emit(ShowEvent.Revenue(impressionData.toGarsavanAdInternal(requestId, adLoadId, adFormat, overrideBidFloor)))

    companion object {
        private const val TAG = "LevelPlayInterstitialAd"
    }
}
