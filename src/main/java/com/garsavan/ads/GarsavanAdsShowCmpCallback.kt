package com.garsavan.ads

/**
 * Told when a CMP flow ends: [errorMessage] is null on success (or for an error without a message).
 */
fun interface GarsavanAdsShowCmpCallback {
    fun onComplete(errorMessage: String?)
}
