/*
 * Converts any throwable to a GartelorLinkError. One already of that type is returned as is; any
 * other is wrapped as a LinkingError carrying its message.
 */
package errors

import co.gartelor.link.api.GartelorLinkError

object ErrorMapper {
    fun toError(t: Throwable): GartelorLinkError =
        t as? GartelorLinkError ?: GartelorLinkError.LinkingError("Request failed: ${t.message}")

    fun toLinkError(t: Throwable): GartelorLinkError =
        t as? GartelorLinkError ?: GartelorLinkError.LinkingError("Account linking failed: ${t.message}")
}
