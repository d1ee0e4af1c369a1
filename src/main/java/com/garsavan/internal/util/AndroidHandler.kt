package com.garsavan.internal.util

import android.app.Application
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

    /** The process's Application, null before it exists or off-device. */
    fun currentApplication(): Application? = try {
        Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Application?
    } catch (e: Throwable) {
        null
    }

    fun createHandler(): Handler = Handler(Looper.getMainLooper())
}
