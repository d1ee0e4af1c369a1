package com.garsavan.ads

/**
 * The mediation waterfall of one load and the response of each network in it.
 */
data class GarsavanAdWaterfallInfo(
    val name: String?,
    val testName: String?,
    val requestLatencyMillis: Long,
    val responses: List<GarsavanAdNetworkResponse>,
)
