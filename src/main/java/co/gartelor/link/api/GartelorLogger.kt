/*
 * A one-method logger that the host can pass as a lambda. The internal helpers each send a fixed
 * level string and do nothing when the logger is null.
 */
package co.gartelor.link.api

fun interface GartelorLogger {
    fun log(level: String, tag: String, message: String)
}

internal fun verbose(logger: GartelorLogger?, tag: String, message: String) = logger?.log("verbose", tag, message)
internal fun debug(logger: GartelorLogger?, tag: String, message: String) = logger?.log("debug", tag, message)
internal fun info(logger: GartelorLogger?, tag: String, message: String) = logger?.log("info", tag, message)
internal fun warning(logger: GartelorLogger?, tag: String, message: String) = logger?.log("warning", tag, message)
internal fun error(logger: GartelorLogger?, tag: String, message: String) = logger?.log("error", tag, message)
