package com.garsavan.ads

/**
 * Why a load or show failed. [placementKey] is the ad unit and [platformCode] the mediation SDK's
 * own code; the mediated network fields are null when no network error was reported.
 */
data class GarsavanAdError(
    val message: String,
    val placementKey: String?,
    val platformCode: Int,
    val mediatedNetworkErrorCode: Int? = null,
    val mediatedNetworkErrorMessage: String? = null,
    val requestLatencyMillis: Long? = null,
    val waterfall: GarsavanAdWaterfallInfo? = null,
)
