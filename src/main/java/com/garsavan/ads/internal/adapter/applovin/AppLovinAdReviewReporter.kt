/*
 * report launches the queueing of an ad_review event on the ads scope, then calls the listener
 * straight away on the caller's thread without waiting for the queue. The event holds the ad's
 * fields plus the holdout flag, init outcome and country as they are when the coroutine runs. The
 * listener is one volatile slot: setListener replaces it, and passing null removes it.
 */
package com.garsavan.ads.internal.adapter.applovin

import com.garsavan.ads.GarsavanAd
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.toGarsavanAd
import com.garsavan.internal.backend.model.InitOutcome
import com.garsavan.internal.repository.EventRepository
import com.garsavan.internal.util.GarsavanLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Tracks the creative ids MAX's ad review reports, and hands them to the publisher's listener. */
internal class AppLovinAdReviewReporter(
    private val eventRepository: EventRepository,
    private val adsScope: CoroutineScope,
    private val isHoldoutProvider: () -> Boolean,
    private val initOutcomeProvider: () -> InitOutcome?,
    private val countryCodeProvider: () -> String,
) {
    /**
     * Volatile, so a listener set on one thread is seen by report running on another.
     */
    @Volatile
    private var listener: ((String?, GarsavanAd?) -> Unit)? = null

    fun setListener(listener: ((String?, GarsavanAd?) -> Unit)?) {
        this.listener = listener
    }

    fun report(creativeId: String?, ad: GarsavanAdInternal) {
        adsScope.launch {
            // getOrThrow turns a failed Result into an exception, so both a thrown error and a
            // failed Result reach onFailure; they are only logged and never stop the listener
            // call.
            runCatching {
                eventRepository.logEvent(
                    AD_REVIEW,
                    buildJsonObject {
                        put("creativeId", creativeId)
                        put("adUnitId", ad.adUnitId)
                        put("adFormat", ad.adFormat)
                        put("requestId", ad.requestId)
                        put("adLoadId", ad.adLoadId)
                        put("networkName", ad.networkName)
                        put("holdout", isHoldoutProvider())
                        // Null while init has produced no outcome.
                        put("initOutcome", initOutcomeProvider()?.name)
                        put("country", countryCodeProvider())
                    },
                ).getOrThrow()
            }.onFailure { GarsavanLogger.error(TAG, "$AD_REVIEW event not queued: ${it.message}", it) }
        }
        // This runs right after launch, so the listener may fire before the event has been queued.
        listener?.invoke(creativeId, ad.toGarsavanAd())
    }

    private companion object {
        const val TAG = "AppLovinAdReviewReporter"
        const val AD_REVIEW = "ad_review"
    }
}
