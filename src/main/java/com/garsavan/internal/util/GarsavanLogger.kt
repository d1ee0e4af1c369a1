/*
 * Writes SDK messages to logcat under a "Garsavan/" tag prefix and drops every message while
 * logging is switched off. Warnings and errors can append a throwable's stack trace to the message
 * text.
 */
package com.garsavan.internal.util

import android.util.Log

/** SDK log, switched by [setEnableLogs]. */
internal object GarsavanLogger {
    /**
     * Volatile, so a switch made on one thread is seen by threads logging on others.
     */
    @Volatile
    private var enabled = true

    fun setEnableLogs(enabled: Boolean) {
        this.enabled = enabled
    }

    fun debug(tag: String, message: String) = log(Log.DEBUG, tag, message, null)

    fun info(tag: String, message: String) = log(Log.INFO, tag, message, null)

    fun warn(tag: String, message: String, throwable: Throwable? = null) = log(Log.WARN, tag, message, throwable)

    fun error(tag: String, message: String, throwable: Throwable? = null) = log(Log.ERROR, tag, message, throwable)

    private fun log(priority: Int, tag: String, message: String, throwable: Throwable?) {
        if (!enabled) return
        Log.println(priority, "Garsavan/$tag", throwable?.let { "$message\n${Log.getStackTraceString(it)}" } ?: message)
    }
}
