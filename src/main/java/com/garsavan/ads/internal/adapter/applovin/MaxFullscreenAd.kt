/*
 * Puts MAX rewarded and interstitial ads behind one interface. maxFullscreenAd chooses by format:
 * REWARD takes the ad from MaxRewardedAd.getInstance, and every other format builds a new
 * MaxInterstitialAd. Both anonymous wrappers forward each call unchanged to the MAX ad they close
 * over.
 */
package com.garsavan.ads.internal.adapter.applovin

import android.app.Activity
import android.content.Context
import com.applovin.mediation.MaxAdExpirationListener
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxAdReviewListener
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.mediation.ads.MaxRewardedAd
import com.garsavan.ads.GarsavanAdFormatType

/** The calls [ApplovinInterstitialAd] makes on its MAX ad, over an interstitial or a rewarded ad. */
internal interface MaxFullscreenAd {
    val adUnitId: String
    /**
     * Read from the MAX ad on every access, never cached.
     */
    val isReady: Boolean

    /**
     * Takes the rewarded listener type for both kinds; an interstitial uses only its MaxAdListener
     * part.
     */
    fun setListener(listener: MaxRewardedAdListener)
    fun setRevenueListener(listener: MaxAdRevenueListener)
    fun setExpirationListener(listener: MaxAdExpirationListener)
    fun setAdReviewListener(listener: MaxAdReviewListener)
    fun setExtraParameter(key: String, value: String?)
    fun setLocalExtraParameter(key: String, value: Any?)
    fun loadAd()
    /**
     * Placement and custom data may be null; the activity is the one the ad is shown over.
     */
    fun showAd(placement: String?, customData: String?, activity: Activity)
    fun destroy()
}

/**
 * Any format other than REWARD, banners and MRECs included, gets an interstitial.
 */
internal fun maxFullscreenAd(format: GarsavanAdFormatType, adUnitId: String, context: Context): MaxFullscreenAd =
    if (format == GarsavanAdFormatType.REWARD) {
        MaxRewardedAd.getInstance(adUnitId, context).let { ad ->
            object : MaxFullscreenAd {
                override val adUnitId: String get() = ad.adUnitId
                override val isReady: Boolean get() = ad.isReady
                override fun setListener(listener: MaxRewardedAdListener) = ad.setListener(listener)
                override fun setRevenueListener(listener: MaxAdRevenueListener) = ad.setRevenueListener(listener)
                override fun setExpirationListener(listener: MaxAdExpirationListener) = ad.setExpirationListener(listener)
                override fun setAdReviewListener(listener: MaxAdReviewListener) = ad.setAdReviewListener(listener)
                override fun setExtraParameter(key: String, value: String?) = ad.setExtraParameter(key, value)
                override fun setLocalExtraParameter(key: String, value: Any?) = ad.setLocalExtraParameter(key, value)
                override fun loadAd() = ad.loadAd()
                override fun showAd(placement: String?, customData: String?, activity: Activity) =
                    ad.showAd(placement, customData, activity)
                override fun destroy() = ad.destroy()
            }
        }
    } else {
        // Constructed here, so each call creates a new interstitial.
        MaxInterstitialAd(adUnitId, context).let { ad ->
            object : MaxFullscreenAd {
                override val adUnitId: String get() = ad.adUnitId
                override val isReady: Boolean get() = ad.isReady
                // An interstitial gets the plain listener: it has no reward to report.
                override fun setListener(listener: MaxRewardedAdListener) = ad.setListener(object : MaxAdListener by listener {})
                override fun setRevenueListener(listener: MaxAdRevenueListener) = ad.setRevenueListener(listener)
                override fun setExpirationListener(listener: MaxAdExpirationListener) = ad.setExpirationListener(listener)
                override fun setAdReviewListener(listener: MaxAdReviewListener) = ad.setAdReviewListener(listener)
                override fun setExtraParameter(key: String, value: String?) = ad.setExtraParameter(key, value)
                override fun setLocalExtraParameter(key: String, value: Any?) = ad.setLocalExtraParameter(key, value)
                override fun loadAd() = ad.loadAd()
                override fun showAd(placement: String?, customData: String?, activity: Activity) =
                    ad.showAd(placement, customData, activity)
                // destroy ends the wrapped MAX ad; the wrapper has no state of its own to clear.
                override fun destroy() = ad.destroy()
            }
        }
    }
