package com.garsavan.internal.backend

import com.garsavan.internal.util.GarsavanLogger

internal suspend fun EventsApiClient.onAppPaused() {
    // Drop the debounced persist, since the queue is written to disk directly below.
    pendingPersistJob?.cancel()
    pendingPersistJob = null

    // Persist the queue to disk first.
    persistQueue()

    // While offline, skip the flush; the events stay persisted on disk.
    val connectivity = connectivityMonitor
    // A null monitor counts as online, so the flush still runs.
    if (connectivity != null && !connectivity.isOnline()) {
        GarsavanLogger.info(
            "EventsApiClient",
            "App paused, offline — events persisted to disk"
        )
        return
    }

    flushEvents()
}
