package com.garsavan.ads

/**
 * The events of a banner or MREC view.
 */
interface GarsavanAdsAdViewCallback {
    fun onAdLoadSuccess(ad: GarsavanAd)

    fun onAdClicked(ad: GarsavanAd)

    fun onAdRevenuePaid(ad: GarsavanAd)

    fun onAdLoadFailed(error: GarsavanAdError)
}
