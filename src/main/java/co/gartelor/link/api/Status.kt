/*
 * The session states GartelorLink.status reports; Linked carries the link time, and NotAvailable
 * and Blocked carry a reason.
 */
package co.gartelor.link.api

sealed class Status {
    data object NotInitialized : Status()
    data object Eligible : Status()
    data class Linked(val linkedAt: String) : Status()
    data class NotAvailable(val reason: String) : Status()
    data class Blocked(val reason: String) : Status()
    data object Disabled : Status()
}
