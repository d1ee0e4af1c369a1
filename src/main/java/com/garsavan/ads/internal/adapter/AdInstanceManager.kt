package com.garsavan.ads.internal.adapter

import com.garsavan.ads.GarsavanAdFormatType

/** Keeps the fullscreen ad instances per format, ad unit and bid floor, and the publisher's extras. */
internal interface AdInstanceManager {
    /**
     * The instance for [format], [adUnitId] and [bidFloor], made on first use; [overrideBidFloor]
     * is the floor it requests with from its next load on.
     */
    fun getOrCreate(
        format: GarsavanAdFormatType,
        adUnitId: String,
        bidFloor: Double,
        overrideBidFloor: Double?,
        isFallback: Boolean,
    ): FullscreenAd

    fun instances(format: GarsavanAdFormatType, adUnitId: String): List<FullscreenAd>

    /** Loads [ad] with new ids and the consent in force; true when it loaded. */
    suspend fun load(ad: FullscreenAd): Boolean

    /** Sets an extra parameter on the unit's instances, and on those made later. */
    fun setExtraParameter(format: GarsavanAdFormatType, adUnitId: String, key: String, value: String?)

    fun setLocalExtraParameter(format: GarsavanAdFormatType, adUnitId: String, key: String, value: Any?)
}
