/*
 * Each public method builds the attributes of an event and passes them to log. log launches on the
 * scope, adds the format, mediator and current country, adds the consent flags when a snapshot is
 * given, then queues the event. Calls return at once, and a failed queue is only logged. Events
 * tied to an ad share the attribute block in track, while load failures carry only the unit, the
 * request id and the error.
 */
package com.garsavan.ads.internal.service

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.ConsentSnapshot
import com.garsavan.internal.repository.EventRepository
import com.garsavan.internal.util.GarsavanLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Queues the ad events of one format, with the mediator, the country and the request's consent. */
internal class AdEventTracker(
    private val scope: CoroutineScope,
    private val eventRepository: EventRepository,
    private val adFormat: GarsavanAdFormatType,
    private val mediatorName: String,
    private val countryCodeProvider: () -> String,
) {
    fun trackLoadSuccess(ad: GarsavanAdInternal, consent: ConsentSnapshot) = track(AD_LOAD_SUCCESS, ad, consent)

    /**
     * There is no ad here, so requestId is whatever the caller passes; ApplovinAdView passes its
     * ad load id.
     */
    fun trackLoadFailed(adUnitId: String, requestId: String, error: String, consent: ConsentSnapshot) =
        log(AD_LOAD_FAILED, consent) {
            put("adUnitId", adUnitId)
            put("requestId", requestId)
            put("error", error)
        }

    fun trackShow(ad: GarsavanAdInternal, consent: ConsentSnapshot) = track(AD_SHOW, ad, consent)

    fun trackShowFailed(ad: GarsavanAdInternal, error: String, consent: ConsentSnapshot) =
        track(AD_SHOW_FAILED, ad, consent) { put("error", error) }

    /**
     * Consent defaults to null, and a null consent leaves the consent keys out of the event.
     */
    fun trackClicked(ad: GarsavanAdInternal, consent: ConsentSnapshot? = null) = track(AD_CLICK, ad, consent)

    fun trackRevenue(ad: GarsavanAdInternal, consent: ConsentSnapshot) = track(AD_REVENUE, ad, consent)

    private fun track(
        eventType: String,
        ad: GarsavanAdInternal,
        consent: ConsentSnapshot?,
        extra: JsonObjectBuilder.() -> Unit = {},
    ) = log(eventType, consent) {
        put("adUnitId", ad.adUnitId)
        put("requestId", ad.requestId)
        put("adLoadId", ad.adLoadId)
        put("revenue", ad.revenue)
        put("revenuePrecision", ad.revenuePrecision)
        put("networkName", ad.networkName)
        put("networkPlacement", ad.networkPlacement)
        put("placement", ad.placement)
        put("creativeId", ad.creativeId)
        put("latencyMillis", ad.requestLatencyMillis)
        put("ruleBidFloor", ad.ruleBidFloor)
        // extra runs last, so any key it puts replaces the same key put above.
        extra()
    }

    private fun log(eventType: String, consent: ConsentSnapshot?, attributes: JsonObjectBuilder.() -> Unit) {
        scope.launch {
            runCatching {
                eventRepository.logEvent(
                    eventType,
                    buildJsonObject {
                        put("adFormat", adFormat.name)
                        put("mediator", mediatorName)
                        // Read inside the coroutine, so the country is the one current when the
                        // event is built, not when it was tracked.
                        put("country", countryCodeProvider())
                        consent?.let {
                            put("hasUserConsent", it.hasUserConsent)
                            put("doNotSell", it.doNotSell)
                        }
                        attributes()
                    },
                ).getOrThrow()
            }.onFailure { GarsavanLogger.error(TAG, "$eventType event not queued: ${it.message}", it) }
        }
    }

    companion object {
        private const val TAG = "AdEventTracker"
        /**
         * These are the event type names written to the repository, and other code can refer to
         * them.
         */
        const val AD_LOAD_SUCCESS = "ad_load_success"
        const val AD_LOAD_FAILED = "ad_load_failed"
        const val AD_SHOW = "ad_show"
        const val AD_SHOW_FAILED = "ad_show_failed"
        const val AD_CLICK = "ad_click"
        const val AD_REVENUE = "ad_revenue"
    }
}
