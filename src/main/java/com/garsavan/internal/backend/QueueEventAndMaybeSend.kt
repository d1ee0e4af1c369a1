/*
 * Queues an event by its eventId, so a repeated id overwrites the earlier entry. It then calls
 * debouncePersistQueue and either makes sure a flush is scheduled or sends at once. The queue size
 * read inside the lock picks which path runs.
 */
package com.garsavan.internal.backend

import com.garsavan.internal.backend.model.BaseEvent
import com.garsavan.internal.util.GarsavanLogger
import kotlinx.coroutines.sync.withLock

internal suspend fun EventsApiClient.queueEventAndMaybeSend(event: BaseEvent): Result<Boolean> {
    GarsavanLogger.debug("EventsApiClient", "Queuing event: $event")
    // A rejected event returns failure and is never queued.
    rejectionOf(event)?.let { return Result.failure(it) }
    val queueSize = queueMutex.withLock {
        eventQueue[event.eventId] = event
        eventQueue.size
    }
    debouncePersistQueue()
    // Small queues, or a backend that is already failing, wait for the scheduled flush.
    if (queueSize < 10 || failCount != 0) {
        if (scheduledFlush?.isActive != true) scheduleFlush()
    } else {
        sendEventsNow()
    }
    return Result.success(true)
}
