package com.garsavan.ads.internal.adapter

import android.view.View
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdsAdViewCallback

/** A banner or MREC of the mediation SDK, as the Unity banners drive it. */
internal interface GarsavanAdView {
    val adUnitId: String
    val adFormat: GarsavanAdFormatType

    /** The view to lay out. */
    val view: View
    var listener: GarsavanAdsAdViewCallback?

    fun load()

    fun destroy()

    fun setPlacement(placement: String?)

    fun setCustomData(customData: String?)

    fun setExtraParameter(key: String, value: String?)

    fun setLocalExtraParameter(key: String, value: Any?)

    fun startAutoRefresh()

    fun stopAutoRefresh()
}
