package com.garsavan.internal.util

import android.os.Handler
import android.os.Looper

/** Access to Android internals the public API does not expose, and the main-thread handler. */
internal object AndroidHandler {
    /** A system property (`android.os.SystemProperties`), null when unset or unreadable. */
    fun getAndroidSystemProperty(name: String): String? = try {
        Class.forName("android.os.SystemProperties")
            .getMethod("get", String::class.java)
            .invoke(null, name) as String?
    } catch (e: Throwable) {
        null
    }?.takeIf { it.isNotEmpty() }

    fun createHandler(): Handler = Handler(Looper.getMainLooper())
}
