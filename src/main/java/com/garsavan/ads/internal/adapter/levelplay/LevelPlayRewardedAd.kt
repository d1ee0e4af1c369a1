/*
 * Wraps a LevelPlay rewarded ad behind the FullscreenAd interface, turning the SDK's callback
 * listener into a suspending load result and a flow of show events. loadAd clears the state left
 * by the previous load, starts the SDK load and suspends until the load callback sets _loadState.
 * showAd registers an impression listener and starts display. SDK callbacks store ad info and
 * errors in volatile fields and emit ShowEvents onto showFlow from coroutines launched in scope.
 * The impression listener is removed on close, on display failure, on the first matching
 * impression, or on destroy.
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
import com.unity3d.mediation.rewarded.LevelPlayReward
import com.unity3d.mediation.rewarded.LevelPlayRewardedAdListener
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

internal class LevelPlayRewardedAd(
  private val context: Context,
  override val adUnitId: String,
  override var bidFloor: Double,
  override var overrideBidFloor: Double? = null,
  override val isFallback: Boolean = false,
  private val adProvider: () -> com.unity3d.mediation.rewarded.LevelPlayRewardedAd = {
    if (overrideBidFloor != null) {
      com.unity3d.mediation.rewarded.LevelPlayRewardedAd(
        adUnitId,
        com.unity3d.mediation.rewarded.LevelPlayRewardedAd.Config.Builder().setBidFloor(overrideBidFloor).build(),
      )
    } else {
      com.unity3d.mediation.rewarded.LevelPlayRewardedAd(adUnitId)
    }
  },
  private val onCountryReceived: ((String) -> Unit)? = null,
  private val addImpressionListener: (LevelPlayImpressionDataListener) -> Unit = {},
  private val removeImpressionListener: (LevelPlayImpressionDataListener) -> Unit = {},
) : FullscreenAd {
  companion object {
    private const val TAG = "LevelPlayRewardedAd"
  }

  private val adFormatType = GarsavanAdFormatType.REWARD

  // Written by the load, display, close and info-changed callbacks and read by the getters below.
  // @Volatile makes each write visible to whichever thread reads it next.
  @Volatile
  private var adInfo: LevelPlayAdInfo? = null

  @Volatile
  private var levelPlayLoadError: LevelPlayAdError? = null

  @Volatile
  private var showError: LevelPlayAdError? = null

  @Volatile
  override var consentSnapshot: ConsentSnapshot = ConsentSnapshot()

  override fun setExtraParameter(key: String, value: String?) {
    GarsavanLogger.warn(TAG, "setExtraParameter is not supported on LevelPlay; '$key' dropped for $adUnitId")
  }

  override fun setLocalExtraParameter(key: String, value: Any?) {
    GarsavanLogger.warn(TAG, "setLocalExtraParameter is not supported on LevelPlay; '$key' dropped for $adUnitId")
  }

  // Has no replay and no buffer. An event emitted while nothing is collecting is lost, and with
  // collectors present, emit suspends until they have received it.
  internal val showFlow = MutableSharedFlow<ShowEvent>()
  // Every ShowEvent is emitted from a coroutine launched here, and destroy cancels it, so emits
  // still pending at that point are dropped.
  private val scope = CoroutineScope(DispatcherProvider().unconfined)

  // Null means a load is in flight, and true or false is the outcome of the latest load. loadAd
  // resets it to null so that filterNotNull waits for the new result rather than a stale one.
  private val _loadState = MutableStateFlow<Boolean?>(null)

  // The backing MutableStateFlow is never kept, so this value stays 0.
  override val invalidationCount: StateFlow<Int> = MutableStateFlow(0).asStateFlow()

  // The listener is attached when the SDK ad is created, so every callback of that single instance
  // reaches this wrapper.
  private val rewardedAd: com.unity3d.mediation.rewarded.LevelPlayRewardedAd by lazy {
    adProvider().apply { setListener(createListener()) }
  }

  private fun createListener() = object : LevelPlayRewardedAdListener {
    override fun onAdClicked(info: LevelPlayAdInfo) {
      scope.launch { handleAdClicked(info) }
    }

    override fun onAdClosed(info: LevelPlayAdInfo) {
      adInfo = info
      // A close ends the show, so impressions that arrive later are no longer tracked.
      removeImpressionListener(impressionDataListener)
      scope.launch { handleAdClosed(info) }
    }

    override fun onAdDisplayFailed(error: LevelPlayAdError, info: LevelPlayAdInfo) {
      showError = error
      // No close or impression follows a failed display, so the listener is removed here.
      removeImpressionListener(impressionDataListener)
      scope.launch { handleAdDisplayFailed(info, error) }
    }

    override fun onAdDisplayed(info: LevelPlayAdInfo) {
      adInfo = info
      scope.launch { handleAdDisplayed(info) }
    }

    override fun onAdInfoChanged(info: LevelPlayAdInfo) {
      adInfo = info
    }

    override fun onAdLoadFailed(error: LevelPlayAdError) {
      levelPlayLoadError = error
      // Completes the pending loadAd with false and keeps the error for loadError and
      // loadErrorMsg.
      _loadState.value = false
    }

    override fun onAdLoaded(info: LevelPlayAdInfo) {
      adInfo = info
      info.notifyCountry(onCountryReceived)
      _loadState.value = true
    }

    override fun onAdRewarded(reward: LevelPlayReward, info: LevelPlayAdInfo) {
      scope.launch { handleAdRewarded(info) }
    }
  }

  private val impressionDataListener = object : LevelPlayImpressionDataListener {
    override fun onImpressionSuccess(impressionData: LevelPlayImpressionData) {
      // The listener can receive impressions from other ad units, so only those of this unit
      // count. The first match unregisters the listener, so later impressions do not emit further
      // Revenue events for this show.
      if (impressionData.mediationAdUnitId != adUnitId) {
        return
      }
      removeImpressionListener(this)

      scope.launch { handleImpressionSuccess(impressionData) }
    }
  }

  override val adFormat: String get() = adFormatType.name

  override val adLoadId: String get() = _adLoadId

  override val creativeId: String? get() = adInfo?.creativeId

  override val latency: Long? get() = null

  override val loadError: GarsavanAdError?
    get() = levelPlayLoadError?.toGarsavanAdError(adUnitId)

  override val loadErrorMsg: String? get() = levelPlayLoadError?.errorMessage

  override val networkName: String? get() = adInfo?.adNetwork

  override val networkPlacement: String? get() = null

  override val placementTag: String? get() = null

  override val requestId: String get() = _requestId

  override val revenue: Double? get() = adInfo?.revenue

  // A blank precision string is reported as null rather than as an empty value.
  override val revenuePrecision: String?
    get() = adInfo?.precision?.takeIf { it.isNotBlank() }

  override val showErrorMsg: String? get() = showError?.errorMessage

  override val waterfallInfo: GarsavanAdWaterfallInfo? get() = null

  override val isReady: Boolean
    get() = rewardedAd.isAdReady

  // Clears the state left by any earlier load, so a retry after a failure starts with no stale
  // error or ad info. It then suspends until onAdLoaded or onAdLoadFailed sets a value, and this
  // method sets no timeout of its own.
  override suspend fun loadAd(adLoadId: String, requestId: String): Boolean {
    _loadState.value = null
    adInfo = null
    levelPlayLoadError = null
    showError = null
    _requestId = requestId
    _adLoadId = adLoadId

    rewardedAd.loadAd()

    return _loadState.filterNotNull().first()
  }

  // These stay empty until the first loadAd, and toAd reads them each time an event is emitted.
  internal var _requestId = ""
  internal var _adLoadId = ""

  override fun showAd(activity: Activity, placementId: String?, customData: String?): SharedFlow<ShowEvent> {
    // The impression listener is registered before the show starts, so an impression reported
    // during display is caught.
    addImpressionListener(impressionDataListener)
    rewardedAd.showAd(activity, placementId)
    return showFlow.asSharedFlow()
  }

  // After the scope is cancelled, callbacks still arrive, but their launched emits no longer run.
  override fun destroy() {
    removeImpressionListener(impressionDataListener)
    scope.cancel()
  }

  override fun toString(): String =
    "LevelPlayRewardedAd(adUnitId='$adUnitId', revenue=$revenue, networkName='$networkName', adFormat='$adFormat', isReady=$isReady)"

  // Only the values read by toAd for later events change here, because the SDK ad was built with
  // the floor that applied at its creation.
  override fun updateBidFloor(bidFloor: Double, overrideBidFloor: Double?) {
    this.bidFloor = bidFloor
    this.overrideBidFloor = overrideBidFloor
  }

  // Reads requestId, adLoadId and overrideBidFloor at emit time, so the values from the latest
  // loadAd and updateBidFloor are used.
  private fun LevelPlayAdInfo.toAd() = toGarsavanAdInternal(requestId, adLoadId, adFormat, overrideBidFloor)

  private suspend fun handleAdClicked(info: LevelPlayAdInfo) = showFlow.emit(ShowEvent.Clicked(info.toAd()))

  private suspend fun handleAdClosed(info: LevelPlayAdInfo) = showFlow.emit(ShowEvent.Hidden(info.toAd()))

  private suspend fun handleAdDisplayFailed(info: LevelPlayAdInfo, error: LevelPlayAdError) =
    showFlow.emit(ShowEvent.Failed(info.toAd(), error.toGarsavanAdError(adUnitId)))

  private suspend fun handleAdDisplayed(info: LevelPlayAdInfo) = showFlow.emit(ShowEvent.Success(info.toAd()))

  private suspend fun handleAdRewarded(info: LevelPlayAdInfo) = showFlow.emit(ShowEvent.Rewarded(info.toAd()))

  private suspend fun handleImpressionSuccess(impressionData: LevelPlayImpressionData) =
    showFlow.emit(ShowEvent.Revenue(impressionData.toGarsavanAdInternal(requestId, adLoadId, adFormat, overrideBidFloor)))
}
