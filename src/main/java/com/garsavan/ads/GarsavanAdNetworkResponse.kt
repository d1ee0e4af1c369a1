package com.garsavan.ads

/**
 * One network's response in a [GarsavanAdWaterfallInfo]. [adLoadState] is "not_attempted", "loaded"
 * or "failed_to_load"; [mediatedNetworkInitializationStatus] is -1 when unknown.
 */
data class GarsavanAdNetworkResponse(
    val adLoadState: String,
    val mediatedNetworkName: String,
    val mediatedNetworkClassName: String,
    val adapterVersion: String,
    val sdkVersion: String,
    val mediatedNetworkInitializationStatus: Int,
    val isBiddingNetwork: Boolean,
    val requestLatencyMillis: Long,
    val errorCode: Int?,
    val errorMessage: String?,
)
