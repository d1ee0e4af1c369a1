package app.tracking

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/** The stored events, oldest first. */
@Serializable
class TrackingEventList(val events: List<TrackingEventData> = emptyList())

/** One stored or sent event; [timestamp] in epoch milliseconds. */
@Serializable
data class TrackingEventData(val name: String, val payload: JsonObject, val timestamp: Long)

object TrackingEventListSerializer : KSerializer<TrackingEventList> by TrackingEventList.serializer()

object EventSerializer : KSerializer<TrackingEventData> by TrackingEventData.serializer()

object JsonFormat {
    @JvmField
    val json = Json { ignoreUnknownKeys = true }
}

object Rethrow {
    /** Throws [t] unchanged, checked or not; Java writes `throw Rethrow.unchecked(e)`. */
    @JvmStatic
    fun unchecked(t: Throwable): RuntimeException = throw t
}
