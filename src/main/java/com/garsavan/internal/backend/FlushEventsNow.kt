package com.garsavan.internal.backend

/**
 * Flush the in-memory queue immediately.
 */
internal suspend fun EventsApiClient.flushEventsNow() {
    // Uses flushEvents' defaults, unlike the delayed flush, which passes reschedule = false.
    flushEvents()
}
