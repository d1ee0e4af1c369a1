/*
 * Passes word that an expired interstitial or rewarded ad was replaced by a new one to a callback
 * set per format, posting the call through AndroidHandler.
 */
package com.garsavan.ads.internal.adapter.applovin

import com.garsavan.ads.GarsavanAd
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdsExpirationCallback
import com.garsavan.internal.util.AndroidHandler

internal class AppLovinExpirationReporter(private val isHoldout: () -> Boolean) {
    @Volatile var interstitialCallback: GarsavanAdsExpirationCallback? = null
    @Volatile var rewardedCallback: GarsavanAdsExpirationCallback? = null

    fun report(adFormatType: GarsavanAdFormatType, expiredAd: GarsavanAd, newAd: GarsavanAd) {
        // Any other format, or a format with no callback set, returns here before the holdout
        // check.
        val callback = when (adFormatType) {
            GarsavanAdFormatType.INTER -> interstitialCallback
            GarsavanAdFormatType.REWARD -> rewardedCallback
            else -> null
        } ?: return

        // Expiration reloads are only reported while in the holdout group.
        if (!isHoldout()) return
        // The callback was read once above, so reassigning the field later does not change which
        // callback this posted task calls.
        AndroidHandler.createHandler().post {
            callback.onExpiredAdReloaded(expiredAd, newAd)
        }
    }
}
