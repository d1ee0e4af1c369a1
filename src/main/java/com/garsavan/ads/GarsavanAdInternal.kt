package com.garsavan.ads

/** An ad as the SDK tracks it: the public fields plus the ids and floor it was loaded with. */
internal interface GarsavanAdInternal {
    val requestId: String
    val adLoadId: String
    val adUnitId: String
    val revenue: Double?
    val networkName: String?
    val placement: String?
    val adFormat: String
    val creativeId: String?
    val requestLatencyMillis: Long?
    val networkPlacement: String?
    val revenuePrecision: String?
    val waterfall: GarsavanAdWaterfallInfo?
    val ruleBidFloor: Double?
}

internal data class GarsavanAdInternalDto(
    override val requestId: String,
    override val adLoadId: String,
    override val adUnitId: String,
    override val revenue: Double?,
    override val networkName: String?,
    override val placement: String?,
    override val adFormat: String,
    override val creativeId: String?,
    override val requestLatencyMillis: Long? = null,
    override val networkPlacement: String? = null,
    override val revenuePrecision: String? = null,
    override val waterfall: GarsavanAdWaterfallInfo? = null,
    override val ruleBidFloor: Double? = null,
) : GarsavanAdInternal

/** The public view of the ad, handed to the publisher's callbacks. */
internal fun GarsavanAdInternal.toGarsavanAd(): GarsavanAd = GarsavanAd(
    adUnitId = adUnitId,
    adFormat = adFormat,
    revenue = revenue,
    networkName = networkName,
    placement = placement,
    creativeId = creativeId,
    networkPlacement = networkPlacement,
    revenuePrecision = revenuePrecision,
    requestLatencyMillis = requestLatencyMillis,
)
