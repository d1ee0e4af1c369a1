/*
 * Wraps a MaxAdView and acts as its load, revenue and review listener. load stamps a fresh load id
 * and consent snapshot. onAdLoaded promotes that pending consent to served and takes a new
 * snapshot for the next auto-refresh. As a result, revenue is tracked with the consent of the
 * creative that filled, while load failures use the pending one. Each event is tracked before the
 * matching publisher callback is posted.
 */
package com.garsavan.ads.internal.adapter.applovin

import android.content.Context
import android.view.View
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAds
import com.garsavan.ads.GarsavanAdsAdViewCallback
import com.garsavan.ads.internal.ConsentSnapshot
import com.garsavan.ads.internal.adapter.GarsavanAdView
import com.garsavan.ads.internal.service.AdEventTracker
import com.garsavan.ads.toGarsavanAd
import com.garsavan.internal.util.AndroidHandler

/**
 * A MAX banner or MREC. Each fill (a load or an auto-refresh) is tracked with the consent captured
 * for its request; the publisher's callbacks are posted to the main thread.
 */
internal class ApplovinAdView(
    context: Context,
    override val adUnitId: String,
    override val adFormat: GarsavanAdFormatType,
    private val eventTracker: AdEventTracker,
    private val consentSnapshotProvider: () -> ConsentSnapshot,
    private val loadIdProvider: () -> String,
    reviewReporter: AppLovinAdReviewReporter,
) : GarsavanAdView, MaxAdViewAdListener, MaxAdRevenueListener {
    /**
     * Read inside posted runnables, so the listener that is current when the runnable runs is the
     * one called.
     */
    @Volatile override var listener: GarsavanAdsAdViewCallback? = null
    /**
     * Empty until the first load.
     */
    @Volatile private var adLoadId = ""
    /**
     * Captured at construction, so callbacks that arrive before any load still have a snapshot.
     */
    @Volatile private var pendingConsent = consentSnapshotProvider()
    @Volatile private var servedConsent = pendingConsent
    private val handler = AndroidHandler.createHandler()

    private val adView = MaxAdView(
        adUnitId,
        if (adFormat == GarsavanAdFormatType.MREC) MaxAdFormat.MREC else MaxAdFormat.BANNER,
        context,
    ).also { view ->
        view.setListener(this)
        view.setRevenueListener(this)
        // Review reports carry the adLoadId that is current when MAX calls back.
        view.setAdReviewListener { creativeId, ad -> reviewReporter.report(creativeId, ad.toInternal()) }
    }

    override val view: View get() = adView

    /**
     * adLoadId fills both leading arguments of toGarsavanAdInternal for every ad this view
     * reports.
     */
    private fun MaxAd.toInternal() = toGarsavanAdInternal(adLoadId, adLoadId, adFormat = adFormat.name)

    override fun load() {
        // The id and consent are set before loadAd, so this request's callbacks see them.
        adLoadId = loadIdProvider()
        pendingConsent = consentSnapshotProvider()
        adView.loadAd()
    }

    override fun destroy() = adView.destroy()

    override fun setPlacement(placement: String?) = adView.setPlacement(placement)

    override fun setCustomData(customData: String?) = adView.setCustomData(customData)

    override fun setExtraParameter(key: String, value: String?) = adView.setExtraParameter(key, value)

    override fun setLocalExtraParameter(key: String, value: Any?) = adView.setLocalExtraParameter(key, value)

    override fun startAutoRefresh() = adView.startAutoRefresh()

    override fun stopAutoRefresh() = adView.stopAutoRefresh()

    override fun onAdLoaded(ad: MaxAd) {
        val loaded = ad.toInternal()
        // Promoted before tracking, so the load event and any later revenue of this creative share
        // the consent its request started with.
        servedConsent = pendingConsent
        eventTracker.trackLoadSuccess(loaded, servedConsent)
        // The next auto-refresh is a new request.
        pendingConsent = consentSnapshotProvider()
        handler.post { listener?.onAdLoadSuccess(loaded.toGarsavanAd()) }
    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        // The failure is tracked with the failed request's consent; a fresh snapshot is then taken
        // for the next request, as onAdLoaded does.
        eventTracker.trackLoadFailed(adUnitId, adLoadId, "${adFormat.name} ad load failed: ${error.message}", pendingConsent)
        pendingConsent = consentSnapshotProvider()
        handler.post { listener?.onAdLoadFailed(error.toGarsavanAdError(adUnitId)) }
    }

    override fun onAdRevenuePaid(ad: MaxAd) {
        val paid = ad.toInternal()
        // Revenue belongs to the served creative, so it uses servedConsent and not the pending
        // snapshot of the next refresh.
        eventTracker.trackRevenue(paid, servedConsent)
        // deliverRevenue gets the handler and decides how the revenue callback is delivered,
        // instead of a plain post.
        GarsavanAds.deliverRevenue(handler) { listener?.onAdRevenuePaid(paid.toGarsavanAd()) }
    }

    override fun onAdClicked(ad: MaxAd) {
        val clicked = ad.toInternal()
        // No consent is given here, so the click event carries no consent keys.
        eventTracker.trackClicked(clicked)
        handler.post { listener?.onAdClicked(clicked.toGarsavanAd()) }
    }

    /**
     * Display, hide, display failure, expand and collapse are neither tracked nor forwarded.
     */
    override fun onAdDisplayed(ad: MaxAd) = Unit

    override fun onAdHidden(ad: MaxAd) = Unit

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) = Unit

    override fun onAdExpanded(ad: MaxAd) = Unit

    override fun onAdCollapsed(ad: MaxAd) = Unit
}
