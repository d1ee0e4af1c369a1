/*
 * Waits delayMs, then launches flushEvents in scope with reschedule = false.
 */
package com.garsavan.internal.backend

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal suspend fun EventsApiClient.scheduleDelayedFlush(delayMs: Long) {
    delay(delayMs)
    scope.launch { flushEvents(reschedule = false) }
}
