package com.garsavan.ads

/**
 * The events of a fullscreen show. [onAdShowFailed] gets a null ad when nothing was ready;
 * [onUserRewarded] comes for rewarded ads only.
 */
interface GarsavanAdsShowCallback {
    fun onAdShowSuccess(ad: GarsavanAd)

    fun onAdShowFailed(ad: GarsavanAd?, error: GarsavanAdError)

    fun onAdClicked(ad: GarsavanAd)

    fun onAdHidden(ad: GarsavanAd)

    fun onAdRevenuePaid(ad: GarsavanAd)

    fun onUserRewarded(ad: GarsavanAd)
}
