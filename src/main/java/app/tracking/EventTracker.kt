/*
 * Queues tracking events in a DataStore and uploads them in batches. track appends an event
 * stamped with the current time. flush, under a mutex, posts a snapshot of the stored events to
 * /events. When the upload is accepted, flush drops that many events from the front; when it
 * fails, the events stay in the store. flushTimer records a plain event, and flushAll simply
 * flushes.
 */
package app.tracking

import androidx.datastore.core.DataStore
import co.gartelor.link.api.GartelorLogger
import co.gartelor.link.api.verbose
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import session.SessionApi

/** Keeps events in the events DataStore; [flush] uploads them and removes them once accepted. */
class EventTracker(
    private val store: DataStore<TrackingEventList>,
    private val api: SessionApi,
    val logger: GartelorLogger?,
) {
    /**
     * Serializes flushes, so two of them cannot upload the same snapshot and both drop it.
     */
    private val flushLock = Mutex()

    suspend fun track(name: String, payload: JsonObject = JsonObject(emptyMap())) {
        store.updateData { TrackingEventList(it.events + TrackingEventData(name, payload, System.currentTimeMillis())) }
    }

    suspend fun flush() = flushLock.withLock {
        val events = store.data.first().events
        if (events.isEmpty()) return@withLock
        val body = JsonFormat.json.encodeToString(TrackingEventsRequestSerializerProvider().serializer(), TrackingEventsRequest(events))
        // A failed request is logged, and the stored events stay for the next flush.
        runCatching { api.request("POST", "/events", body) }.onFailure {
            verbose(logger, "GartelorLink.Tracking", "Upload failed, ${events.size} events kept: $it")
            return@withLock
        }
        // New events are appended, so the uploaded ones are still the first ones.
        store.updateData { TrackingEventList(it.events.drop(events.size)) }
    }

    suspend fun flushTimer(name: String) = track(name)

    suspend fun flushAll() = flush()
}
