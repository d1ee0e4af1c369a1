/*
 * load runs the adapter's load on the scope, then reports success if the returned ad is ready, or
 * failure with its error if not. show takes the best ready ad. With none, it tracks a show failure
 * and calls back. Otherwise it collects the ad's show events until Hidden or Failed, tracking each
 * one and posting the publisher callback. Show events use the snapshot the ad was loaded with;
 * only the no-ad case takes a fresh one.
 */
package com.garsavan.ads.internal.service

import android.app.Activity
import com.garsavan.ads.GarsavanAdConfig
import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternalDto
import com.garsavan.ads.GarsavanAds
import com.garsavan.ads.GarsavanAdsLoadCallback
import com.garsavan.ads.GarsavanAdsShowCallback
import com.garsavan.ads.internal.ConsentSnapshot
import com.garsavan.ads.internal.adapter.FullscreenAdapter
import com.garsavan.ads.internal.adapter.ShowEvent
import com.garsavan.ads.internal.adapter.toGarsavanAdInternal
import com.garsavan.ads.toGarsavanAd
import com.garsavan.internal.repository.ConfigRepository
import com.garsavan.internal.repository.EventRepository
import com.garsavan.internal.util.AndroidHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.transformWhile
import kotlinx.coroutines.launch

/**
 * Loads and shows the ads of one fullscreen format for the publisher: tracks each step as an event
 * and calls the publisher's callbacks on the main thread (revenue as
 * [GarsavanAds.setRevenueCallbackDelivery] says).
 */
internal class FullscreenAdLoader(
    private val scope: CoroutineScope,
    eventRepository: EventRepository,
    private val fullscreenAdapter: FullscreenAdapter,
    private val adFormatType: GarsavanAdFormatType,
    countryCodeProvider: () -> String,
    mediatorName: String,
    private val configRepository: ConfigRepository,
    private val consentSnapshotProvider: () -> ConsentSnapshot,
) {
    private val tracker = AdEventTracker(scope, eventRepository, adFormatType, mediatorName, countryCodeProvider)
    /**
     * Lazy, so the handler is first created when a callback is posted.
     */
    private val handler by lazy { AndroidHandler.createHandler() }

    /**
     * Returns at once; the callback later runs through the handler.
     */
    fun load(adUnitId: String, config: GarsavanAdConfig?, callback: GarsavanAdsLoadCallback) {
        scope.launch {
            // The adapter may return a ready ad from an earlier load, so success can report that
            // ad rather than one loaded by this call.
            val ad = fullscreenAdapter.load(adFormatType, adUnitId, config?.overrideBidFloor)
            if (ad.isReady) {
                val loaded = ad.toGarsavanAdInternal()
                tracker.trackLoadSuccess(loaded, ad.consentSnapshot)
                handler.post { callback.onAdLoadSuccess(loaded.toGarsavanAd()) }
            } else {
                // The ad's own error wins, then its message; with neither, the error is "No fill"
                // with platform code -1.
                val error = ad.loadError
                    ?: GarsavanAdError(message = ad.loadErrorMsg ?: "No fill", placementKey = adUnitId, platformCode = -1)
                tracker.trackLoadFailed(adUnitId, ad.requestId, error.message, ad.consentSnapshot)
                handler.post { callback.onAdLoadFailed(error) }
            }
        }
    }

    /**
     * True when any instance of this format and unit is ready, the same lookup that show uses.
     */
    fun isReady(adUnitId: String): Boolean = fullscreenAdapter.getReadyAd(adFormatType, adUnitId) != null

    fun show(activity: Activity, adUnitId: String, placementId: String?, customData: String?, callback: GarsavanAdsShowCallback) {
        val ad = fullscreenAdapter.getReadyAd(adFormatType, adUnitId)
        if (ad == null) {
            val error = GarsavanAdError(message = "No ad ready for $adUnitId", placementKey = adUnitId, platformCode = -1)
            // Built from the request alone, so the failure event still carries the unit, the
            // placement and the current strategy request id.
            val requested = GarsavanAdInternalDto(
                requestId = configRepository.getRequestId(),
                adLoadId = "",
                adUnitId = adUnitId,
                revenue = null,
                networkName = null,
                placement = placementId,
                adFormat = adFormatType.name,
                creativeId = null,
            )
            tracker.trackShowFailed(requested, error.message, consentSnapshotProvider())
            // The ad is null in the callback because nothing was shown.
            handler.post { callback.onAdShowFailed(null, error) }
            return
        }
        // Read before launch from the ad's load-time snapshot, so every event of this show shares
        // it.
        val consent = ad.consentSnapshot
        // Undispatched, so the flow is collected before this returns: it keeps no events for later.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            // transformWhile emits each event and then stops after the first Hidden or Failed. For
            // example, Success, Clicked, Hidden are all delivered, and anything after Hidden is
            // not.
            ad.showAd(activity, placementId, customData)
                .transformWhile { emit(it); it !is ShowEvent.Hidden && it !is ShowEvent.Failed }
                .collect { event ->
                    val shown = event.ad.toGarsavanAd()
                    when (event) {
                        is ShowEvent.Success -> {
                            tracker.trackShow(event.ad, consent)
                            handler.post { callback.onAdShowSuccess(shown) }
                        }
                        is ShowEvent.Failed -> {
                            tracker.trackShowFailed(event.ad, event.error.message, consent)
                            handler.post { callback.onAdShowFailed(shown, event.error) }
                        }
                        is ShowEvent.Clicked -> {
                            tracker.trackClicked(event.ad, consent)
                            handler.post { callback.onAdClicked(shown) }
                        }
                        is ShowEvent.Revenue -> {
                            tracker.trackRevenue(event.ad, consent)
                            // Revenue is delivered through deliverRevenue rather than a plain
                            // post.
                            GarsavanAds.deliverRevenue(handler) { callback.onAdRevenuePaid(shown) }
                        }
                        is ShowEvent.Rewarded -> handler.post { callback.onUserRewarded(shown) }
                        is ShowEvent.Hidden -> handler.post { callback.onAdHidden(shown) }
                    }
                }
        }
    }
}
