/*
 * The four link states a status response can be decoded into, each with its own payload.
 */
package linkstatus

sealed interface StatusEvent
data class LinkEligibleEvent(val url: String?) : StatusEvent
data class LinkedEvent(val linkedAt: String) : StatusEvent
data class NotAvailableEvent(val reason: String) : StatusEvent
data class BlockedEvent(val reason: String) : StatusEvent
