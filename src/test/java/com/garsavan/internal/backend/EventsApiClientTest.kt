/*
 * Tests EventsApiClient against a local GarsavanBackend. The client() helper builds a client whose
 * defaults are one "primary" host, in-memory storage, a 300 ms flush and a 5 s request timeout,
 * and each test overrides only what it checks. Events go in through queue(); the backend's
 * accepted events are then polled with awaitMain. The TestLifecycle is what each client's
 * ApplicationLifecycleObserver listens to, so lifecycle.pause() stands for the app going to the
 * background. The shared IO scope and the backend are closed after every test.
 */
package com.garsavan.internal.backend

import android.content.Context
import org.robolectric.RuntimeEnvironment
import com.garsavan.backend.GarsavanBackend
import com.garsavan.backend.GarsavanBackend.Answer
import com.garsavan.internal.AnalyticsImpl
import com.garsavan.internal.ApplicationLifecycleObserver
import com.garsavan.internal.TestLifecycle
import com.garsavan.internal.awaitMain
import com.garsavan.internal.setOnline
import com.garsavan.internal.backend.model.BaseEvent
import com.garsavan.internal.debug.RemoteDebugLog
import com.garsavan.internal.network.ConnectivityMonitor
import com.garsavan.internal.repository.EventRepository
import com.garsavan.internal.service.CachedGaidProvider
import com.garsavan.internal.service.DefaultGaidProvider
import com.garsavan.internal.service.DeviceInfoProvider
import com.garsavan.internal.service.SessionManager
import com.garsavan.internal.service.SystemTimeProvider
import com.garsavan.internal.service.UniqueIdGenerator
import com.garsavan.internal.storage.InMemoryLocalStorage
import com.garsavan.internal.storage.LocalStorage
import com.garsavan.internal.storage.LocalStorageImpl
import java.net.ServerSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EventsApiClientTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the rest of the scope's work.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val backend = GarsavanBackend()
    /**
     * setOnline(true) runs when the test instance is built, so every test starts online.
     */
    private val lifecycle = TestLifecycle().also { setOnline(true) }

    @After
    fun tearDown() {
        scope.cancel()
        backend.close()
    }

    private fun client(
        hosts: List<IngestHost> = listOf(IngestHost("primary", backend.url)),
        storage: LocalStorage = InMemoryLocalStorage(),
        flushMs: Long = 300,
        timeoutMs: Long = 5_000,
        scope: CoroutineScope = this.scope,
    ) = EventsApiClient(
        scope = scope,
        apiKey = "key",
        hosts = hosts,
        timeProvider = SystemTimeProvider(),
        lifecycleObserver = ApplicationLifecycleObserver(scope, lifecycle),
        localStorage = storage,
        connectivityMonitor = ConnectivityMonitor(context),
        appId = "app",
        sdkVersion = "2.5.4",
        userId = "user",
        remoteDebugLogProvider = { RemoteDebugLog.Noop },
        flushIntervalMs = flushMs,
        requestTimeoutMs = timeoutMs,
    )

    /**
     * Only id and type vary; timestamp 1 and the app, user and version values are fixed.
     */
    private fun event(id: String, type: String = "custom") = BaseEvent(id, type, 1L, "app", "user", "2.5.4")

    /**
     * The eventId of each accepted event, in the order the backend took them, so tests can compare
     * exact sequences.
     */
    private fun ids() = backend.acceptedEvents().map { it["eventId"]!!.jsonPrimitive.content }

    /**
     * runBlocking makes queue return only after every queueEventAndMaybeSend call has finished, so
     * an immediate send would already be done.
     */
    private fun EventsApiClient.queue(vararg events: BaseEvent) = runBlocking { events.forEach { queueEventAndMaybeSend(it) } }

    @Test
    fun analyticsEventReachesIngest() {
        val storage = InMemoryLocalStorage()
        val time = SystemTimeProvider()
        val repository = EventRepository(
            eventSender = client(),
            appId = "app",
            timeProvider = time,
            userId = "user",
            sdkVersion = "2.5.4",
            deviceInfoProvider = DeviceInfoProvider(context, SessionManager(storage, time), CachedGaidProvider(DefaultGaidProvider(context), scope), "6.0"),
            uniqueIdGenerator = UniqueIdGenerator(),
            isSmartFloorEnabled = { true },
        )
        AnalyticsImpl(scope, repository).run {
            logCustomEvent("level_up", """{"level":3}""")
            // The payload "not json" is not valid JSON, and the assertion below expects
            // customPayload to arrive as JsonNull.
            logPurchaseEvent("gems", "USD", 4.99, "ok", null, null, "not json")
        }
        awaitMain { backend.acceptedEvents().size == 2 }
        // Sorting on the eventType text puts "custom" before "purchase", which the destructuring
        // relies on.
        val (custom, purchase) = backend.acceptedEvents().sortedBy { it["eventType"].toString() }
        assertEquals("3", custom["customPayload"]!!.jsonObject["level"].toString())
        assertEquals("\"level_up\"", custom["attributes"]!!.jsonObject["customEventType"].toString())
        assertEquals(JsonNull, purchase["customPayload"])
        // The "6.0" given to DeviceInfoProvider above is expected back as device.unitySdkVersion.
        assertEquals("\"6.0\"", purchase["device"]!!.jsonObject["unitySdkVersion"].toString())
    }

    @Test
    fun queueRules() {
        // A small queue waits for the flush (a send at once would be done when queue returns);
        // a repeated id replaces the queued event.
        val slow = client(flushMs = 1_000)
        slow.queue(event("a", "first"), event("a", "second"))
        assertEquals(0, backend.received.size)
        awaitMain { ids() == listOf("a") }
        assertEquals("second", backend.acceptedEvents()[0]["eventType"]!!.jsonPrimitive.content)
        // Ten queued events are sent at once, long before the flush interval.
        val batched = client(flushMs = 60_000)
        batched.queue(*Array(10) { event("e$it") })
        // 11 is the earlier "a" plus the ten new events. With a 60 s flush interval, only the
        // queue size can have triggered this send.
        awaitMain { ids().size == 11 }
    }

    @Test
    fun appPauseFlushesOnlineAndPersistsOffline() {
        val storage = LocalStorageImpl(context)
        val pausedScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        // A scope of its own lets the test cancel it later to end this client, like the process
        // dying, while LocalStorageImpl keeps its data.
        val paused = client(storage = storage, flushMs = 60_000, scope = pausedScope)
        paused.queue(event("a"))
        // Online, the pause sends "a" at once despite the 60 s flush interval.
        lifecycle.pause()
        awaitMain { ids() == listOf("a") }
        setOnline(false)
        paused.queue(event("p"))
        lifecycle.pause()
        // On disk: the sent event gone, the new one kept.
        val stored = { runBlocking { storage.getString("events_queue") }.orEmpty() }
        awaitMain { "\"p\"" in stored() && "\"a\"" !in stored() }
        // The app is gone: a new client (the next launch) restores the queue and sends it once online.
        pausedScope.cancel()
        setOnline(true)
        // The client is not kept: building it is enough to restore "p" from disk and send it on
        // the default scope.
        client(storage = storage)
        awaitMain { ids() == listOf("a", "p") }
    }

    @Test
    fun retryableStatusKeepsEventsUndeliverableDropsThem() {
        val client = client()
        // The backend gives this answer to the next ingest request, so the first send fails with
        // 503.
        backend.ingestAnswers += Answer(503)
        client.queue(event("kept"))
        // failCount reaching 1 shows the 503 was handled. "kept" stays queued and goes out with
        // "next".
        awaitMain { client.failCount == 1 }
        client.queue(event("next"))
        awaitMain { ids() == listOf("kept", "next") }
        backend.ingestAnswers += Answer(400)
        client.queue(event("bad"))
        // The three requests are the 503, the accepted kept+next batch and the 400. "bad" is then
        // dropped, so the next batch carries only "last".
        awaitMain { backend.received.size == 3 }
        client.queue(event("last"))
        awaitMain { ids() == listOf("kept", "next", "last") }
    }

    @Test
    fun retryAfterDelaysTheNextFlush() {
        val client = client(flushMs = 100)
        // Retry-After of 2 s, against a flush interval of 100 ms that would otherwise retry almost
        // at once.
        backend.ingestAnswers += Answer(429, retryAfter = "2")
        client.queue(event("r"))
        awaitMain { client.failCount == 1 }
        client.queue(event("s"))
        awaitMain { ids() == listOf("r", "s") }
        val gap = backend.received[1].at - backend.received[0].at
        // 1 900 ms leaves 100 ms of slack under the 2 000 ms that Retry-After asks for.
        assertTrue("retried after $gap ms", gap >= 1_900)
    }

    @Test
    fun hostFailover() {
        // Binding port 0 picks a free port, and closing the socket leaves nothing listening there,
        // so connections are refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        // Unreachable: the second failure switches to the relay.
        val unreachable = client(listOf(IngestHost("ga", "http://127.0.0.1:$closedPort"), IngestHost("relay", backend.url)), flushMs = 60_000)
        unreachable.queue(event("u"))
        runBlocking {
            // The first two sends go to "ga" and fail. The third goes to "relay" and succeeds.
            assertEquals(listOf(false, false, true), List(3) { unreachable.sendEvents() })
        }
        assertEquals(listOf("u"), ids())
        // A stall switches at once.
        GarsavanBackend().use { relay ->
            backend.ingestAnswers += Answer(200, delayMs = 1_500)
            val stalled = client(listOf(IngestHost("ga", backend.url), IngestHost("relay", relay.url)), flushMs = 60_000, timeoutMs = 500)
            stalled.queue(event("s"))
            // The 1 500 ms answer delay is longer than the 500 ms timeout, so the first send fails
            // and the second goes to the relay.
            assertEquals(listOf(false, true), runBlocking { List(2) { stalled.sendEvents() } })
            assertEquals(1, relay.acceptedEvents().size)
        }
    }
}
