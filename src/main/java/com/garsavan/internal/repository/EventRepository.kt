package com.garsavan.internal.repository

import com.garsavan.internal.backend.EventsApiClient
import com.garsavan.internal.backend.model.BaseEvent
import com.garsavan.internal.backend.queueEventAndMaybeSend
import com.garsavan.internal.service.DeviceInfoProvider
import com.garsavan.internal.service.TimeProvider
import com.garsavan.internal.service.UniqueIdGenerator
import kotlinx.serialization.json.JsonObject

/** Builds events with the app, user, session and device fields and queues them for sending. */
internal class EventRepository(
    private val eventSender: EventsApiClient,
    private val appId: String,
    private val timeProvider: TimeProvider,
    private val userId: String,
    private val sdkVersion: String,
    private val deviceInfoProvider: DeviceInfoProvider,
    private val uniqueIdGenerator: UniqueIdGenerator,
    private val isSmartFloorEnabled: () -> Boolean?,
) {
    /**
     * Queues one event of [eventType] with the fields of its kind in [attributes] and the caller's
     * [customPayload]; analytics and ad events alike go through here.
     */
    suspend fun logEvent(
        eventType: String,
        attributes: JsonObject? = null,
        customPayload: JsonObject? = null,
    ): Result<Boolean> = eventSender.queueEventAndMaybeSend(
        BaseEvent(
            eventId = uniqueIdGenerator(),
            eventType = eventType,
            timestamp = timeProvider.currentTimeMillis(),
            appId = appId,
            userId = userId,
            sdkVersion = sdkVersion,
            sessionId = deviceInfoProvider.session().id,
            smartFloorEnabled = isSmartFloorEnabled(),
            device = deviceInfoProvider.deviceInfo(),
            attributes = attributes,
            customPayload = customPayload,
        )
    )

    companion object {
        const val INSTALL = "install"
        const val SESSION_START = "session_start"
        const val IMPRESSION = "impression"
        const val USER_STATE_FULL = "user_state_full"
        const val USER_STATE_PARTIAL = "user_state_partial"
        const val CUSTOM = "custom"
        const val PURCHASE = "purchase"
    }
}
