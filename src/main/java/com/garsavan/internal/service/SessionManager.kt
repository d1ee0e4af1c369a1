/*
 * Hands out one Session per SessionManager instance. The first call, under the mutex, reads the
 * stored first-open time and launch count, bumps the count, saves both and caches the result;
 * later calls return that cached session.
 */
package com.garsavan.internal.service

import com.garsavan.internal.storage.LocalStorage
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The app session: one per process launch, numbered across launches, with the install's first open
 * time, both kept in [storage].
 */
internal class SessionManager(private val storage: LocalStorage, private val timeProvider: TimeProvider) {

    data class Session(val id: String, val number: Int, val firstOpenTime: Long)

    private val mutex = Mutex()
    private var session: Session? = null

    /**
     * The lock keeps two concurrent first calls from each incrementing the stored count.
     */
    suspend fun session(): Session = mutex.withLock {
        session ?: run {
            val now = timeProvider.currentTimeMillis()
            // An absent or non-numeric stored value is replaced with the current time.
            val firstOpen = storage.getString(KEY_FIRST_OPEN)?.toLongOrNull()
                ?: now.also { storage.putString(KEY_FIRST_OPEN, it.toString()) }
            // A stored "4" gives session number 5; a missing or unreadable count gives 1.
            val number = (storage.getString(KEY_COUNT)?.toIntOrNull() ?: 0) + 1
            storage.putString(KEY_COUNT, number.toString())
            Session(UUID.randomUUID().toString(), number, firstOpen).also { session = it }
        }
    }

    private companion object {
        const val KEY_FIRST_OPEN = "session_first_open"
        const val KEY_COUNT = "session_count"
    }
}
