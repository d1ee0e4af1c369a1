package com.garsavan.ads

/**
 * A loaded or shown ad as the publisher sees it.
 */
data class GarsavanAd(
    val adUnitId: String,
    val adFormat: String,
    val revenue: Double?,
    val networkName: String?,
    val placement: String?,
    val creativeId: String?,
    val networkPlacement: String?,
    val revenuePrecision: String?,
    val requestLatencyMillis: Long?,
)
