package com.garsavan.ads

/**
 * The result of a fullscreen load.
 */
interface GarsavanAdsLoadCallback {
    fun onAdLoadSuccess(ad: GarsavanAd)

    fun onAdLoadFailed(error: GarsavanAdError)
}
