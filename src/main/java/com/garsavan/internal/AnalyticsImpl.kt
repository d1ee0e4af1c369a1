/*
 * Turns each public analytics call into a coroutine in scope that builds the event's attributes,
 * parses any caller JSON and passes both to EventRepository.logEvent. The calls return at once.
 * Install, session, impression, custom and purchase events differ only in their event type and
 * attribute block. The two state updates instead send the caller's parsed object as the
 * attributes.
 */
package com.garsavan.internal

import com.garsavan.GarsavanAnalytics
import com.garsavan.internal.repository.EventRepository
import com.garsavan.internal.util.GarsavanLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * The analytics calls: each parses its JSON arguments and queues its event in [scope]. A custom
 * payload that is not a JSON object is logged and left out; nothing throws to the caller.
 */
internal class AnalyticsImpl(
    private val scope: CoroutineScope,
    private val eventRepository: EventRepository,
) : GarsavanAnalytics {

    override fun logInstallEvent(customPayloadJson: String?) =
        log(EventRepository.INSTALL, customPayloadJson) { }

    override fun logSessionStartEvent(customPayloadJson: String?) =
        log(EventRepository.SESSION_START, customPayloadJson) { }

    override fun logImpressionEvent(
        value: Double,
        type: String,
        mediator: String,
        source: String,
        placement: String?,
        customPayloadJson: String?,
    ) = log(EventRepository.IMPRESSION, customPayloadJson) {
        put("value", value)
        put("type", type)
        put("mediator", mediator)
        put("source", source)
        // Nullable arguments such as placement are written as JSON null rather than left out of
        // the object.
        put("placement", placement)
    }

    override fun logFullStateUpdateEvent(userStateAttributesJson: String) =
        logState(EventRepository.USER_STATE_FULL, userStateAttributesJson)

    override fun logPartialStateUpdateEvent(userStateAttributesJson: String) =
        logState(EventRepository.USER_STATE_PARTIAL, userStateAttributesJson)

    /**
     * The caller's type goes in the attributes, so the queued event type stays CUSTOM for every
     * custom event.
     */
    override fun logCustomEvent(eventType: String, customPayloadJson: String?) =
        log(EventRepository.CUSTOM, customPayloadJson) { put("customEventType", eventType) }

    override fun logPurchaseEvent(
        productId: String,
        currencyCode: String,
        totalAmount: Double,
        status: String,
        errorCode: String?,
        referenceId: String?,
        customPayloadJson: String?,
    ) = log(EventRepository.PURCHASE, customPayloadJson) {
        put("productId", productId)
        put("currencyCode", currencyCode)
        put("totalAmount", totalAmount)
        put("status", status)
        put("errorCode", errorCode)
        put("referenceId", referenceId)
    }

    private fun log(eventType: String, customPayloadJson: String?, attributes: JsonObjectBuilder.() -> Unit) {
        scope.launch {
            runCatching {
                // A null or blank payload means no custom payload. A payload that is not a JSON
                // object, for example "[1,2]", is logged by parse and also gives null, and the
                // event is still queued without it.
                val payload = customPayloadJson?.takeIf { it.isNotBlank() }?.let { parse(eventType, it) }
                // getOrThrow turns a failed Result from the repository into an exception, so the
                // shared onFailure logs it.
                eventRepository.logEvent(eventType, buildJsonObject(attributes), payload).getOrThrow()
            }.onFailure { GarsavanLogger.error(TAG, "$eventType event not queued: ${it.message}", it) }
        }
    }

    /** A state update without readable attributes is not sent: it would report an empty state. */
    private fun logState(eventType: String, attributesJson: String) {
        scope.launch {
            runCatching {
                // return@launch leaves the coroutine from inside runCatching, which is inline, so
                // a skipped update never reaches onFailure.
                val attributes = parse(eventType, attributesJson) ?: return@launch
                eventRepository.logEvent(eventType, attributes).getOrThrow()
            }.onFailure { GarsavanLogger.error(TAG, "$eventType event not queued: ${it.message}", it) }
        }
    }

    private fun parse(eventType: String, json: String): JsonObject? = try {
        // parseToJsonElement throws on malformed text, and jsonObject throws on valid JSON that is
        // not an object; the catch handles both.
        Json.parseToJsonElement(json).jsonObject
    } catch (e: Exception) {
        GarsavanLogger.error(TAG, "$eventType: JSON is not an object, left out: ${e.message}")
        null
    }

    private companion object {
        const val TAG = "Analytics"
    }
}
