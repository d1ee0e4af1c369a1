package com.garsavan.internal.backend.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * One analytics event as queued, persisted and sent. [attributes] holds the fields of its kind,
 * [device] the device and session fields.
 */
@Serializable
internal data class BaseEvent(
    val eventId: String,
    val eventType: String,
    val timestamp: Long,
    val appId: String,
    val userId: String,
    val sdkVersion: String,
    val sessionId: String? = null,
    val smartFloorEnabled: Boolean? = null,
    val device: JsonObject? = null,
    val attributes: JsonObject? = null,
    val customPayload: JsonObject? = null,
)

/** The body of one ingest request. */
@Serializable
internal data class EventBatch(val sentAt: Long, val events: List<BaseEvent>)
