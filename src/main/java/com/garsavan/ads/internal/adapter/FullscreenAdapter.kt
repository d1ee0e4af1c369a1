package com.garsavan.ads.internal.adapter

import com.garsavan.ads.GarsavanAdFormatType

/** Loads and picks the fullscreen ads of an ad unit, by the strategy's bid floors. */
internal interface FullscreenAdapter {
    /**
     * Loads the unit's instances and returns once all have answered: the best ready ad, or the
     * fallback instance, whose load error tells why none loaded.
     */
    suspend fun load(format: GarsavanAdFormatType, adUnitId: String, overrideBidFloor: Double?): FullscreenAd

    /** The ready ad with the highest revenue, or null. */
    fun getReadyAd(format: GarsavanAdFormatType, adUnitId: String): FullscreenAd?

    fun setExtraParameter(format: GarsavanAdFormatType, adUnitId: String, key: String, value: String?)

    fun setLocalExtraParameter(format: GarsavanAdFormatType, adUnitId: String, key: String, value: Any?)
}
