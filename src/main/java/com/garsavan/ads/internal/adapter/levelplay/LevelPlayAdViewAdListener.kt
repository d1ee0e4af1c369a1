package com.garsavan.ads.internal.adapter.levelplay

import android.os.Handler

import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.toGarsavanAd
import com.garsavan.internal.util.GarsavanLogger
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.banner.LevelPlayBannerAdViewListener

/**
 * LevelPlay banner-view listener used by [LevelPlayAdView].
 *
 * Tracking events are recorded synchronously; the public callbacks are posted to [handler].
 */
internal class LevelPlayAdViewAdListener(
    private val adLoadId: String,
    private val adView: LevelPlayAdView,
    private val handler: Handler,
) : LevelPlayBannerAdViewListener {
    /**
     * Collapses repeated [onAdDisplayed] callbacks to a single `adRevenuePaid` emission per fill.
     */
    @Volatile
    private var displayReportedForFill = false

    override fun onAdLoaded(info: LevelPlayAdInfo) {
        // Each new fill gets a fresh display guard so the corresponding onAdDisplayed is not
        // treated as a duplicate from the previous creative.
        displayReportedForFill = false
        // adLoadId fills both requestId and adLoadId.
        val ad = info.toGarsavanAdInternal(adLoadId, adLoadId, adView.adFormat.name)
        // Read the consent before pendingConsent is replaced below, so this load is tracked with
        // the consent captured for its own request.
        val snapshot = adView.pendingConsent
        // Promote the fill-time consent to servedConsent now that a new creative is live.
        adView.servedConsent = snapshot
        adView.eventTracker.trackLoadSuccess(ad, snapshot)
        // Capture a fresh snapshot for the next request.
        adView.pendingConsent = adView.consentSnapshotProvider()
        // adView.listener is read when the handler runs, not when the fill arrives.
        handler.post { adView.listener?.onAdLoadSuccess(ad.toGarsavanAd()) }
    }

    override fun onAdClicked(info: LevelPlayAdInfo) {
        val ad = info.toGarsavanAdInternal(adLoadId, adLoadId, adView.adFormat.name)
        adView.eventTracker.trackClicked(ad)
        handler.post { adView.listener?.onAdClicked(ad.toGarsavanAd()) }
    }

    /**
     * Report exactly one revenue event per served fill. Duplicate [onAdDisplayed] callbacks for
     * the current fill are ignored so revenue tracking stays single-shot for the current creative.
     *
     * Revenue is tracked synchronously from the data in [info]; only the listener notification
     * is posted to the handler.
     */
    override fun onAdDisplayed(info: LevelPlayAdInfo) {
        // Only the first onAdDisplayed after a given onAdLoaded gets past this check.
        if (displayReportedForFill) {
            GarsavanLogger.debug(
                "LevelPlayAdView",
                "Duplicate onAdDisplayed for the current fill ignored (MET-12675): ${adView.adUnitId} (${adView.adFormat.name})",
            )
            return
        }
        displayReportedForFill = true

        val ad = info.toGarsavanAdInternal(adLoadId, adLoadId, adView.adFormat.name)
        // Uses servedConsent, the consent promoted when this creative loaded, not pendingConsent,
        // which already belongs to the next request.
        adView.eventTracker.trackRevenue(ad, adView.servedConsent)
        handler.post { adView.listener?.onAdRevenuePaid(ad.toGarsavanAd()) }
    }

    /**
     * These callbacks are ignored, with no tracking and no listener call.
     */
    override fun onAdDisplayFailed(info: LevelPlayAdInfo, error: LevelPlayAdError) = Unit

    override fun onAdLeftApplication(info: LevelPlayAdInfo) = Unit

    override fun onAdCollapsed(info: LevelPlayAdInfo) = Unit

    override fun onAdExpanded(info: LevelPlayAdInfo) = Unit

    override fun onAdLoadFailed(error: LevelPlayAdError) {
        // The same message goes to tracking and to the listener's GarsavanAdError.
        val errorMessage = "${adView.formatLabel} ad load failed: ${error.errorMessage}"
        // The failed request is tracked with the consent captured for it, before that consent is
        // replaced below.
        adView.eventTracker.trackLoadFailed(
            adUnitId = adView.adUnitId,
            requestId = adLoadId,
            error = errorMessage,
            consent = adView.pendingConsent,
        )
        // Reset so the next fill attempt captures fresh consent, not stale state from this failure.
        adView.pendingConsent = adView.consentSnapshotProvider()
        handler.post {
            adView.listener?.onAdLoadFailed(
                GarsavanAdError(
                    message = errorMessage,
                    placementKey = adView.adUnitId,
                    platformCode = error.errorCode,
                ),
            )
        }
    }
}
