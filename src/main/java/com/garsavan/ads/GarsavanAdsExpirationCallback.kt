package com.garsavan.ads

/**
 * Told when the mediation SDK replaced an expired fullscreen ad with a reloaded one.
 */
fun interface GarsavanAdsExpirationCallback {
    fun onExpiredAdReloaded(expiredAd: GarsavanAd, newAd: GarsavanAd)
}
