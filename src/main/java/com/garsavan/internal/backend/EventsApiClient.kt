package com.garsavan.internal.backend

import com.garsavan.internal.ApplicationLifecycleObserver
import com.garsavan.internal.backend.model.BaseEvent
import com.garsavan.internal.backend.model.EventBatch
import com.garsavan.internal.debug.RemoteDebugLog
import com.garsavan.internal.network.ConnectivityMonitor
import com.garsavan.internal.service.TimeProvider
import com.garsavan.internal.storage.LocalStorage
import com.garsavan.internal.util.GarsavanLogger
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Queues analytics events, keeps the queue on disk and sends it in batches to the current ingest
 * host, failing over between [hosts] and backing off while the ingest fails.
 */
internal class EventsApiClient(
    val scope: CoroutineScope,
    private val apiKey: String,
    hosts: List<IngestHost>,
    private val timeProvider: TimeProvider,
    lifecycleObserver: ApplicationLifecycleObserver,
    private val localStorage: LocalStorage,
    val connectivityMonitor: ConnectivityMonitor?,
    private val appId: String,
    private val sdkVersion: String,
    private val userId: String,
    private val remoteDebugLogProvider: () -> RemoteDebugLog,
    private val flushIntervalMs: Long = FLUSH_INTERVAL_MS,
    requestTimeoutMs: Long = REQUEST_TIMEOUT_MS,
) {
    val queueMutex = Mutex()

    /** Queued events by eventId, in queueing order; guarded by [queueMutex]. */
    val eventQueue: MutableMap<String, BaseEvent> = LinkedHashMap()

    @Volatile var pendingPersistJob: Job? = null

    @Volatile var scheduledFlush: Job? = null

    /** Consecutive failed sends; 0 while the ingest is healthy. */
    @Volatile var failCount = 0

    @Volatile private var retryAfterMs = 0L
    private val selector = IngestHostSelector(hosts)
    private val sendMutex = Mutex()
    private val persistMutex = Mutex()
    private val http = newHttpClient(requestTimeoutMs, CONNECT_TIMEOUT_MS)

    init {
        lifecycleObserver.addAppPausedListener { onAppPaused() }
        // Holds the queue lock from the start, so nothing is queued before the saved queue is back.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            val restored = queueMutex.withLock {
                val saved = runCatching {
                    localStorage.getString(QUEUE_KEY)?.let { backendJson.decodeFromString<List<BaseEvent>>(it) }
                }.getOrNull().orEmpty()
                saved.forEach { eventQueue[it.eventId] = it }
                saved.size
            }
            if (restored > 0 && scheduledFlush?.isActive != true) scheduleFlush()
        }
    }

    fun rejectionOf(event: BaseEvent): Throwable? = when {
        eventQueue.size >= MAX_QUEUE_SIZE -> IllegalStateException("event queue is full ($MAX_QUEUE_SIZE)")
        else -> null
    }

    fun debouncePersistQueue() {
        pendingPersistJob?.cancel()
        pendingPersistJob = scope.launch {
            delay(PERSIST_DEBOUNCE_MS)
            persistQueue()
        }
    }

    suspend fun persistQueue() = persistMutex.withLock {
        val snapshot = queueMutex.withLock { eventQueue.values.toList() }
        localStorage.putString(QUEUE_KEY, backendJson.encodeToString(snapshot))
    }

    /** Arms the flush timer: the flush interval doubled per failure, at least the last Retry-After. */
    fun scheduleFlush() {
        val backoff = (flushIntervalMs shl failCount.coerceAtMost(MAX_BACKOFF_DOUBLINGS)).coerceAtMost(MAX_FLUSH_DELAY_MS)
        val delayMs = maxOf(backoff, retryAfterMs)
        scheduledFlush = scope.launch { scheduleDelayedFlush(delayMs) }
    }

    /**
     * Sends batches until the queue is empty or a send fails. With [reschedule], a pending timer is
     * replaced by a new one when events remain.
     */
    suspend fun flushEvents(reschedule: Boolean = true) {
        while (sendEvents()) Unit
        if (reschedule) {
            scheduledFlush?.cancel()
            if (queueMutex.withLock { eventQueue.isNotEmpty() }) scheduleFlush()
        }
    }

    /**
     * Sends one batch of at most [maxBatchSize] events to the current host. Returns true when the
     * batch left the queue (accepted, or dropped as undeliverable) so the next one may follow.
     */
    suspend fun sendEvents(maxBatchSize: Int = MAX_BATCH_SIZE): Boolean = sendMutex.withLock {
        // Offline time must not count as host failures.
        if (connectivityMonitor?.isOnline() == false) return false
        val batch = queueMutex.withLock { eventQueue.values.take(maxBatchSize) }
        if (batch.isEmpty()) return false
        val host = selector.current
        val status = try {
            val body = backendJson.encodeToString(EventBatch(timeProvider.currentTimeMillis(), batch))
            val response = http.post("${host.origin}/v1/events") {
                header("apiKey", apiKey)
                header("appId", appId)
                header("userId", userId)
                header("sdkVersion", sdkVersion)
                contentType(ContentType.Application.Json)
                setBody(body)
            }
            retryAfterMs = RetryClassifier.retryAfterMillis(response.headers[HttpHeaders.RetryAfter])
            response.status.value
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (RetryClassifier.phaseOf(e) == RequestPhase.ENCODE) {
                remove(batch)
                reportDrop("${batch.size} events could not be encoded", e, mapOf("phase" to RequestPhase.ENCODE.wireValue))
                return true
            }
            failCount++
            val switched = if (RetryClassifier.isStall(e)) selector.onStalled() else selector.onUnreachable()
            GarsavanLogger.warn(TAG, "Sending ${batch.size} events to ${host.id} failed: $e")
            switched?.let { remoteDebugLogProvider().info("ingest_host_switched", "Ingest switched to ${it.id}", mapOf("from" to host.id)) }
            return false
        }
        val switched = selector.onAnswered(status)
        switched?.let { remoteDebugLogProvider().info("ingest_host_switched", "Ingest switched to ${it.id}", mapOf("from" to host.id, "status" to status)) }
        when {
            status in 200..299 -> {
                failCount = 0
                remove(batch)
                true
            }
            RetryClassifier.isUndeliverable(status) -> {
                remove(batch)
                reportDrop("Ingest ${host.id} refused ${batch.size} events", null, mapOf("status" to status))
                true
            }
            else -> {
                failCount++
                GarsavanLogger.warn(TAG, "Ingest ${host.id} answered $status, keeping ${batch.size} events")
                false
            }
        }
    }

    /** Takes the sent events off the queue, unless an event was replaced meanwhile. */
    private suspend fun remove(batch: List<BaseEvent>) {
        queueMutex.withLock { batch.forEach { eventQueue.remove(it.eventId, it) } }
        debouncePersistQueue()
    }

    private fun reportDrop(message: String, error: Throwable?, attrs: Map<String, Any?>) {
        GarsavanLogger.error(TAG, message, error)
        remoteDebugLogProvider().error("events_dropped", message, error, attrs)
    }

    companion object {
        private const val TAG = "EventsApiClient"
        private const val QUEUE_KEY = "events_queue"
        const val FLUSH_INTERVAL_MS = 15_000L
        const val REQUEST_TIMEOUT_MS = 15_000L
        private const val CONNECT_TIMEOUT_MS = 10_000L
        private const val PERSIST_DEBOUNCE_MS = 500L
        private const val MAX_BATCH_SIZE = 100
        private const val MAX_QUEUE_SIZE = 1_000
        private const val MAX_BACKOFF_DOUBLINGS = 6
        private const val MAX_FLUSH_DELAY_MS = 300_000L
    }
}
