/*
 * Stores one JSON entry per user under a key built from the user id, and reads it back only while
 * it is younger than the TTL. Saving rewrites the whole entry with a fresh timestamp.
 */
package com.garsavan.internal.repository

import com.garsavan.internal.backend.backendJson
import com.garsavan.internal.backend.model.ConfigInitResponse
import com.garsavan.internal.backend.model.FetchStrategyResponse
import com.garsavan.internal.service.TimeProvider
import com.garsavan.internal.storage.LocalStorage
import kotlinx.serialization.Serializable

/** The last good Init response (and strategy) of [userId], kept for [TTL_MS] in [localStorage]. */
internal class ConfigCache(
    private val localStorage: LocalStorage,
    private val timeProvider: TimeProvider,
    userId: String,
) {
    @Serializable
    data class CachedData(
        val initResponse: ConfigInitResponse,
        val strategyResponse: FetchStrategyResponse? = null,
        val strategyRequestId: String? = null,
        val timestamp: Long,
    )

    private val key = "config_cache_$userId"

    /** The cached entry, null when absent, unreadable or expired. */
    suspend fun get(): CachedData? {
        // A missing key, unreadable JSON or a storage exception all count as no cache.
        val data = runCatching { localStorage.getString(key)?.let { backendJson.decodeFromString<CachedData>(it) } }
            .getOrNull() ?: return null
        // The age must fall in 0 until TTL_MS. A timestamp later than now, as after the clock
        // moves back, also counts as expired.
        return data.takeIf { timeProvider.currentTimeMillis() - it.timestamp in 0 until TTL_MS }
    }

    /** Replaces the whole entry, stamped now. */
    suspend fun save(
        initResponse: ConfigInitResponse,
        strategyResponse: FetchStrategyResponse? = null,
        strategyRequestId: String? = null,
    ) {
        val data = CachedData(initResponse, strategyResponse, strategyRequestId, timeProvider.currentTimeMillis())
        localStorage.putString(key, backendJson.encodeToString(data))
    }

    private companion object {
        /**
         * 7 days: 7 × 24 × 3,600,000 = 604,800,000 ms.
         */
        const val TTL_MS = 7 * 24 * 3_600_000L
    }
}
