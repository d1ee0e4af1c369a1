package com.garsavan.ads

import android.app.Activity
import android.os.Handler
import com.garsavan.ads.internal.PrivacySettings
import com.garsavan.ads.mediation.GarsavanApplovinFunctions
import com.garsavan.internal.di.DependencyContainer

/** The ads API: fullscreen ads by ad unit id, the MAX functions, and the process-wide settings. */
interface GarsavanAds {
    /** The AppLovin MAX functions; each throws IllegalArgumentException under another mediator. */
    val max: GarsavanApplovinFunctions

    fun loadInterstitial(adUnitId: String, config: GarsavanAdConfig?, callback: GarsavanAdsLoadCallback)

    fun loadInterstitial(adUnitId: String, callback: GarsavanAdsLoadCallback)

    fun isInterstitialReady(adUnitId: String): Boolean

    fun showInterstitial(
        activity: Activity,
        adUnitId: String,
        placementId: String?,
        customData: String?,
        callback: GarsavanAdsShowCallback,
    )

    fun setInterstitialExtraParameter(adUnitId: String, key: String, value: String?)

    fun setInterstitialLocalExtraParameter(adUnitId: String, key: String, value: Any?)

    fun setInterstitialExpiredAdReloadedCallback(callback: GarsavanAdsExpirationCallback?)

    fun loadRewarded(adUnitId: String, config: GarsavanAdConfig?, callback: GarsavanAdsLoadCallback)

    fun loadRewarded(adUnitId: String, callback: GarsavanAdsLoadCallback)

    fun isRewardedReady(adUnitId: String): Boolean

    fun showRewarded(
        activity: Activity,
        adUnitId: String,
        placementId: String?,
        customData: String?,
        callback: GarsavanAdsShowCallback,
    )

    fun setRewardedAdExtraParameter(adUnitId: String, key: String, value: String?)

    fun setRewardedAdLocalExtraParameter(adUnitId: String, key: String, value: Any?)

    fun setRewardedExpiredAdReloadedCallback(callback: GarsavanAdsExpirationCallback?)

    companion object {
        /** Consent and do-not-sell, usable before init; see [PrivacySettings]. */
        internal val privacySettings: PrivacySettings get() = DependencyContainer.privacySettings

        @Volatile
        private var revenueCallbackDelivery = CallbackDelivery.MAIN_THREAD

        /** How revenue callbacks reach the publisher; the other callbacks always run on the main thread. */
        fun setRevenueCallbackDelivery(delivery: CallbackDelivery) {
            revenueCallbackDelivery = delivery
        }

        /** Runs a revenue callback as [setRevenueCallbackDelivery] says: posted to [handler], or at once. */
        internal fun deliverRevenue(handler: Handler, callback: () -> Unit) {
            if (revenueCallbackDelivery == CallbackDelivery.MAIN_THREAD) handler.post(callback) else callback()
        }
    }
}
