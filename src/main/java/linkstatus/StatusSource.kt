/*
 * Turns the backend's link status response into one StatusEvent and wraps any request or parse
 * failure in a Result, so callers never see an exception.
 */
package linkstatus

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import session.SessionApi

class StatusSource(private val api: SessionApi) {
    /**
     * runCatching catches errors from request (any non-2xx reply), from a body that is not JSON
     * and from a body that is not a JSON object.
     */
    suspend fun fetchStatus(): Result<StatusEvent> = runCatching {
        val body = Json.parseToJsonElement(api.request("GET", "/link/status")).jsonObject
        // Reads a top-level field as text; a missing field or a JSON null gives null.
        fun field(name: String) = body[name]?.jsonPrimitive?.contentOrNull
        // A missing or unknown status gives NotAvailable with unknown_status. A missing reason
        // falls back to the status word itself, and a missing linked_at falls back to an empty
        // string.
        when (field("status")) {
            "eligible" -> LinkEligibleEvent(field("url"))
            "linked" -> LinkedEvent(field("linked_at").orEmpty())
            "not_available" -> NotAvailableEvent(field("reason") ?: "not_available")
            "blocked" -> BlockedEvent(field("reason") ?: "blocked")
            else -> NotAvailableEvent("unknown_status")
        }
    }
}
