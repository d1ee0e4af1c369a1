package com.garsavan.ads.internal.adapter

import android.app.Activity
import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.GarsavanAdInternalDto
import com.garsavan.ads.GarsavanAdWaterfallInfo
import com.garsavan.ads.internal.ConsentSnapshot
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/** One interstitial or rewarded ad instance of a mediation SDK, loaded at one bid floor. */
internal interface FullscreenAd {
    val adUnitId: String
    var bidFloor: Double
    var overrideBidFloor: Double?

    /** True for the instance loaded without a strategy floor. */
    val isFallback: Boolean
    var consentSnapshot: ConsentSnapshot

    /** Grows each time a loaded ad is lost. */
    val invalidationCount: StateFlow<Int>
    val requestId: String
    val adLoadId: String
    val revenue: Double?
    val revenuePrecision: String?
    val creativeId: String?
    val networkName: String?
    val networkPlacement: String?
    val placementTag: String?
    val latency: Long?
    val loadError: GarsavanAdError?
    val loadErrorMsg: String?
    val showErrorMsg: String?
    val adFormat: String
    val waterfallInfo: GarsavanAdWaterfallInfo?
    val isReady: Boolean

    /** Loads, and returns once the SDK has answered: true when an ad is loaded. */
    suspend fun loadAd(adLoadId: String, requestId: String): Boolean

    /** Shows the ad; its events arrive on the returned flow, which keeps none for late collectors. */
    fun showAd(activity: Activity, placementId: String?, customData: String?): SharedFlow<ShowEvent>

    fun updateBidFloor(bidFloor: Double, overrideBidFloor: Double?)

    fun setExtraParameter(key: String, value: String?)

    fun setLocalExtraParameter(key: String, value: Any?)

    fun destroy()
}

/** The loaded ad as reported in events and callbacks. */
internal fun FullscreenAd.toGarsavanAdInternal(): GarsavanAdInternal = GarsavanAdInternalDto(
    requestId = requestId,
    adLoadId = adLoadId,
    adUnitId = adUnitId,
    revenue = revenue,
    networkName = networkName,
    placement = placementTag,
    adFormat = adFormat,
    creativeId = creativeId,
    requestLatencyMillis = latency,
    networkPlacement = networkPlacement,
    revenuePrecision = revenuePrecision,
    waterfall = waterfallInfo,
    ruleBidFloor = overrideBidFloor,
)
