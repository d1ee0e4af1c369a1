package com.garsavan.internal.service

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/** The Google advertising id, null when unavailable or limited. */
internal interface GaidProvider {
    suspend fun getGaid(): String?
}

/** Reads the id through Play services' AdvertisingIdClient when the app ships it. */
internal class DefaultGaidProvider(private val context: Context) : GaidProvider {
    override suspend fun getGaid(): String? = try {
        val info = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")
            .getMethod("getAdvertisingIdInfo", Context::class.java)
            .invoke(null, context)!!
        val limited = info.javaClass.getMethod("isLimitAdTrackingEnabled").invoke(info) as Boolean
        if (limited) null else info.javaClass.getMethod("getId").invoke(info) as String?
    } catch (e: Throwable) {
        null
    }
}

/** Fetches the id once, in [scope] (off the main thread), and answers from that. */
internal class CachedGaidProvider(delegate: GaidProvider, scope: CoroutineScope) : GaidProvider {
    private val gaid = scope.async { delegate.getGaid() }

    override suspend fun getGaid(): String? = gaid.await()
}
