/*
 * These errors reach onError and onLinkFailed. Each subclass carries a message, and SdkDisabled
 * carries a fixed one.
 */
package co.gartelor.link.api

sealed class GartelorLinkError(message: String) : Exception(message) {
    class InvalidConfiguration(message: String) : GartelorLinkError(message)
    class InvalidState(message: String) : GartelorLinkError(message)
    class SdkDisabled : GartelorLinkError("SDK is disabled")
    class LinkingError(message: String) : GartelorLinkError(message)
}
