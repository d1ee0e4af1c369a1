/*
 * Robolectric tests drive the link SDK's public entry point against a LinkBackend whose baseUrl
 * the config points at. They cover initialisation and validation, status mapping, webview and
 * browser linking, notification polling, event tracking and upload, URL building and URL
 * filtering. Callbacks registered before each test collect statuses, errors, link outcomes and
 * notifications into lists, which tests poll with await or until while the main looper idles.
 * After each test the manager is shut down and cleared and the backend is closed.
 */
package co.gartelor.link

import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ImageButton
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import app.webview.LinkResult
import app.webview.LinkResultCancelled
import app.webview.LinkResultFailed
import app.webview.UrlFilter
import app.webview.WebViewBridge
import co.gartelor.link.android.R
import co.gartelor.link.api.Config
import co.gartelor.link.api.GartelorLink
import co.gartelor.link.api.GartelorLinkError
import co.gartelor.link.api.PlacementType
import co.gartelor.link.api.Status
import co.gartelor.link.api.TrackingEventType
import co.gartelor.link.backend.LinkBackend
import co.gartelor.link.linking.webview.LinkingWebViewActivity
import datastore.DataStoreHolder
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import lifecycle.LinkingManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Waits for [get] to give a value, running the main looper meanwhile. */
fun <T : Any> await(get: () -> T?): T {
    // Up to 1000 tries with 10 ms sleeps between them, so a condition gets roughly 10 s plus
    // looper work before the test fails.
    repeat(1000) {
        // Idling the main looper before each check lets posted callbacks and main-thread
        // coroutines run.
        shadowOf(Looper.getMainLooper()).idle()
        get()?.let { return it }
        Thread.sleep(10)
    }
    // Reached only when get returned null on all 1000 tries.
    throw AssertionError("timed out")
}

@RunWith(RobolectricTestRunner::class)
class GartelorLinkTest {
    private val app = RuntimeEnvironment.getApplication()
    private val backend = LinkBackend()
    /**
     * Copy-on-write lists let callbacks add entries from other threads while the test thread reads
     * them.
     */
    private val statuses = CopyOnWriteArrayList<Status>()
    private val errors = CopyOnWriteArrayList<GartelorLinkError>()
    private val outcomes = CopyOnWriteArrayList<String>()
    private val notes = CopyOnWriteArrayList<JsonObject>()

    /**
     * The 5 is the notification polling interval in seconds, which the validation test shows is
     * accepted. deviceId is set so identifiers are present. The space in acc 1 later shows up
     * encoded as acc+1 on the backend.
     */
    private fun config(accountId: String = "acc 1") = Config("key", backend.baseUrl, 5, accountId, deviceId = "dev")

    /**
     * takeIf turns false into null, so await keeps polling until the condition holds.
     */
    private fun until(cond: () -> Boolean) = await { cond().takeIf { it } }

    private fun start(config: Config = config()): LinkingManager {
        GartelorLink.initialize(app, config)
        // Matching the exact config keeps a previous manager from being picked up. Requiring a
        // status other than NotInitialized and no running sync means tests start only after the
        // first session and status sync.
        return await { GartelorLink.manager?.takeIf { it.config == config && it.statusFlow.value != Status.NotInitialized && !it.syncRunning.get() } }
    }

    /**
     * Names of events still in the local events store, which the upload test shows is emptied by a
     * successful flush.
     */
    private fun stored() = runBlocking { GartelorLink.getOrCreateEventsProvider(app).data.first().events.map { it.name } }
    /**
     * Names of events the backend has received, in arrival order.
     */
    private fun received() = backend.events.map { it["name"]!!.jsonPrimitive.content }

    /**
     * setup drives the activity through create, start and resume with the given intent before its
     * webview is looked up.
     */
    private fun openActivity(intent: Intent): WebView =
        Robolectric.buildActivity(LinkingWebViewActivity::class.java, intent).setup().get().findViewById<WebView>(R.id.linkingWebView)!!

    /**
     * Fetches the object the activity registered as a JavaScript interface under that name, so
     * tests can call its methods the way page script would.
     */
    private fun bridge(web: WebView) = shadowOf(web).getJavascriptInterface("GartelorLink") as WebViewBridge

    /**
     * A main-frame GET with a user gesture, used to call WebViewClient methods directly.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Runs before each test so every SDK callback lands in a list the assertions read.
     */
    @Before
    fun listen() {
        GartelorLink.onStatusChanged = { statuses += it }
        GartelorLink.onError = { errors += it }
        GartelorLink.onLinkCompleted = { outcomes += "completed" }
        GartelorLink.onLinkCancelled = { outcomes += "cancelled" }
        GartelorLink.onLinkFailed = { outcomes += "failed: ${it.message}" }
        GartelorLink.onNotifications = { notes += it }
    }

    @After
    fun shutdown() {
        // shutdown is a suspend call, so it runs on IO while until keeps idling the main looper
        // instead of blocking it as runBlocking would.
        GartelorLink.manager?.let { m ->
            val job = CoroutineScope(Dispatchers.IO).launch { m.shutdown() }
            until { job.isCompleted }
        }
        // Clearing the static manager keeps the next test's start from matching this one.
        GartelorLink.manager = null
        backend.close()
    }

    @Test
    fun initializeFetchesSessionAndStatusTracksSessionStartAndJoinsTheProcessLifecycle() {
        val registry = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        // The observer count is taken before start so the check below proves exactly one observer
        // was added.
        val observers = registry.observerCount
        start()
        assertEquals(1, backend.sessions.size)
        // The list must be exactly Eligible, so no other status may be reported on the way.
        until { statuses == listOf(Status.Eligible) }
        assertEquals(listOf("session_start"), stored())
        until { registry.observerCount == observers + 1 }
    }

    @Test
    fun invalidConfigAndMissingIdentifiersAreRejected() {
        // A blank key and a 4 s polling interval are each rejected as InvalidConfiguration. join
        // waits for each initialize job before the count is checked.
        for (bad in listOf(config().copy(integrationKey = " "), config().copy(notificationsPollingIntervalSec = 4))) {
            runBlocking { GartelorLink.initialize(app, bad).join() }
        }
        assertTrue(errors.all { it is GartelorLinkError.InvalidConfiguration } && errors.size == 2)
        // 5 s passes validation; without identifiers the feature is unavailable.
        runBlocking { GartelorLink.initialize(app, config().copy(deviceId = null)).join() }
        // With neither a device id nor a partner id, the SDK reports NotAvailable and InvalidState
        // without creating a manager or calling the backend.
        assertEquals(Status.NotAvailable("No device or partner identifiers available"), statuses.single())
        assertTrue(errors.last() is GartelorLinkError.InvalidState)
        assertEquals(null, GartelorLink.manager)
        assertTrue(backend.sessions.isEmpty())
        // A session on a partner id alone is let go when a config without identifiers replaces it.
        val partner = config().copy(deviceId = null, partnerId = "p1")
        val first = start(partner)
        // Re-initialising with another account and no identifiers drops the partner-only manager,
        // so the next start must build a new one.
        val job = GartelorLink.initialize(app, config("acc 2").copy(deviceId = null))
        until { job.isCompleted }
        assertEquals(null, GartelorLink.manager)
        assertNotSame(first, start(partner))
    }

    @Test
    fun sessionFailureTripsTheKillSwitch() {
        // A failing session request puts the SDK in Disabled. It reports SdkDisabled, refuses
        // startLinking with the same error, and stores no events.
        backend.sessionFails = true
        start()
        assertEquals(Status.Disabled, GartelorLink.status)
        assertTrue(errors.single() is GartelorLinkError.SdkDisabled)
        runBlocking { GartelorLink.startLinking(app, PlacementType.SETTINGS).join() }
        assertTrue(errors.last() is GartelorLinkError.SdkDisabled)
        assertTrue(stored().isEmpty())
    }

    @Test
    fun backendStatusesMapToSdkStatuses() {
        // An unrecognised backend status becomes NotAvailable with unknown_status.
        backend.status = "mystery"
        val m = start()
        assertEquals(Status.NotAvailable("unknown_status"), GartelorLink.status)
        // The third pair expects Blocked to stay in place after the backend answers eligible
        // again.
        for ((status, expected) in listOf("not_available" to Status.NotAvailable("region"), "blocked" to Status.Blocked("region"), "eligible" to Status.Blocked("region"))) {
            backend.status = status
            backend.reason = "region"
            runBlocking { m.refreshStatusIfNeeded() }
            assertEquals(expected, GartelorLink.status)
        }
    }

    @Test
    fun webViewLinkingCompletesThroughTheJsBridge() {
        start()
        // With the backend's default linking mode, the started intent opens the webview activity,
        // which is then built from that intent.
        GartelorLink.startLinking(app, PlacementType.SETTINGS)
        val web = openActivity(await { shadowOf(app).nextStartedActivity })
        // The backend marks the URL loaded in the webview as linked, and then the page's bridge
        // calls are made by hand.
        backend.completeLink(shadowOf(web).lastLoadedUrl)
        bridge(web).syncLink()
        bridge(web).closeWindow()
        until { outcomes.isNotEmpty() }
        assertEquals(listOf("completed"), outcomes)
        // The status must go from Eligible to Linked with exactly the backend's timestamp.
        until { statuses == listOf(Status.Eligible, Status.Linked(backend.linkedAt!!)) }
        // The account id acc 1 reaches the backend form-encoded as acc+1.
        assertEquals("acc+1", backend.linkedAccount)
    }

    @Test
    fun webViewBackCancelsOnceAndAMainFrameErrorFails() {
        val m = start()
        GartelorLink.startLinking(app, PlacementType.POPUP)
        val intent = await { shadowOf(app).nextStartedActivity }
        val controller = Robolectric.buildActivity(LinkingWebViewActivity::class.java, intent).setup()
        // The back press cancels. The later failed result and destroy must add no second outcome,
        // since the final list holds one cancel before the failure.
        @Suppress("DEPRECATION") controller.get().onBackPressed()
        controller.get().finishWithResult(LinkResultFailed("late"))
        controller.destroy()
        // The cancel is reported just before the first run lets go of startLinking.
        until { outcomes.isNotEmpty() && !m.startLock.isLocked }
        GartelorLink.startLinking(app, PlacementType.POPUP)
        val web = openActivity(await { shadowOf(app).nextStartedActivity })
        // A main-frame load error on the first page must end the second run as failed, with the
        // error's description in the message.
        shadowOf(web).webViewClient.onReceivedError(web, request("https://rewards.example/x"), object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "host lookup"
        })
        until { outcomes.size == 2 }
        assertEquals(listOf("cancelled", "failed: Account linking failed: host lookup"), outcomes)
        // Neither the cancel nor the failure moves the status away from Eligible.
        assertEquals(Status.Eligible, GartelorLink.status)
    }

    @Test
    fun activityRejectsForeignUrlsLoadsWithHeadersAndSendsOtherLinksOutside() {
        val results = mutableListOf<LinkResult>()
        LinkingWebViewActivity.resultCallback = { results += it }
        // Plain http to an otherwise allowed host fails at once with a URL not allowed result.
        openActivity(Intent(app, LinkingWebViewActivity::class.java).putExtra("extra_url", "http://rewards.example/link"))
        assertEquals("URL not allowed: http://rewards.example/link", (results.single() as LinkResultFailed).message)

        val headers = hashMapOf("X-Test" to "1")
        LinkingWebViewActivity.resultCallback = { results += it }
        val web = openActivity(Intent(app, LinkingWebViewActivity::class.java).putExtra("extra_url", "https://rewards.example/link").putExtra("extra_headers", headers))
        assertEquals("https://rewards.example/link", shadowOf(web).lastLoadedUrl)
        // Headers passed in the intent extra are sent along with the first load.
        assertEquals(headers, shadowOf(web).lastAdditionalHttpHeaders)
        val client = shadowOf(web).webViewClient
        // The first request for an allowed URL is intercepted, and an identical second request is
        // let through.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://www.rewards.example/step")))
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://www.rewards.example/step")))
        // A link outside the allowed domains is intercepted and handed to another activity with
        // the link as intent data.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://help.example/faq")))
        assertEquals(Uri.parse("https://help.example/faq"), shadowOf(app).nextStartedActivity.data)
        // A popup window's first navigation opens outside too.
        val transport = web.WebViewTransport()
        // onCreateWindow must accept a user-gesture popup and return a new webview through the
        // transport in the message.
        assertTrue(shadowOf(web).webChromeClient!!.onCreateWindow(web, false, true, Message.obtain(Handler(Looper.getMainLooper()), 0, transport)))
        val popup = transport.webView
        shadowOf(popup).webViewClient.shouldOverrideUrlLoading(popup, request("https://partner.example/offer"))
        assertEquals(Uri.parse("https://partner.example/offer"), shadowOf(app).nextStartedActivity.data)
        // The close button ends the activity with LinkResultCancelled.
        web.rootView.findViewById<ImageButton>(R.id.closeButton)!!.performClick()
        assertEquals(LinkResultCancelled, results.last())
    }

    @Test
    fun browserLinkingIsVerifiedOnTheNextForeground() {
        // In browser mode, startLinking opens the link with ACTION_VIEW and stores
        // link_browser_opened. Completion is detected only when the process comes back to the
        // foreground.
        backend.linkingMode = "browser"
        val m = start()
        runBlocking { GartelorLink.startLinking(app, PlacementType.PROMO).join() }
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertTrue(stored().contains("link_browser_opened"))
        backend.completeLink(intent.dataString!!)
        // Calling the observer's onStart directly simulates the process returning to the
        // foreground.
        m.lifecycleObserver.onStart(ProcessLifecycleOwner.get())
        until { outcomes.isNotEmpty() }
        assertEquals(listOf("completed"), outcomes)
        assertTrue(GartelorLink.status is Status.Linked)
    }

    @Test
    fun notificationsNeedLinkedAndArePolled() {
        // Before linking, fetching notifications reports InvalidState.
        runBlocking { start().fetchNotifications() }
        assertTrue(errors.single() is GartelorLinkError.InvalidState)
        backend.status = "linked"
        backend.linkedAt = "2026-01-01T00:00:00Z"
        backend.addNotification("reward")
        // A new account config makes start wait for a fresh manager, which syncs the now-linked
        // status.
        start(config("acc 2"))
        GartelorLink.fetchNotifications()
        until { notes.size == 1 }
        // Each poll adds the single backend notification again, so three entries mean the manual
        // fetch plus two polls.
        GartelorLink.startNotificationPolling()
        // The first poll runs at once, the next one 5 s later.
        until { notes.size == 3 }
        // Stopping polling writes false into the stored flag, which the preferences read below
        // checks.
        runBlocking { GartelorLink.stopNotificationPolling().join() }
        val prefs = runBlocking { GartelorLink.getOrCreateDataStoreProvider(app).data.first() }
        assertEquals(false, prefs[DataStoreHolder.POLLING])
        assertEquals("n1", notes.last()["id"]!!.jsonPrimitive.content)
    }

    @Test
    fun lifecycleEventsAreTrackedAndUploaded() {
        val observer = start().lifecycleObserver
        val owner = ProcessLifecycleOwner.get()
        observer.onStart(owner)
        // onStart stores two session_change events locally, while only session_start has reached
        // the backend so far.
        until { stored() == listOf("session_change", "session_change") && received() == listOf("session_start") }
        // An orientation change records one more session_change.
        app.onConfigurationChanged(Configuration(app.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        until { stored().size == 3 }
        // Going to the background leads to an upload, after which two timer events have reached
        // the backend.
        observer.onStop(owner)
        until { received().count { it == "timer" } == 2 }
        val changes = backend.events.filter { it["name"]!!.jsonPrimitive.content == "session_change" }
            .map { it["payload"].toString() }
        // The backend must receive the payloads in order: two foreground changes in portrait, one
        // in landscape, then background and stopped in portrait.
        assertEquals(
            listOf("foreground" to "portrait", "foreground" to "portrait", "foreground" to "landscape", "background" to "portrait", "stopped" to "portrait")
                .map { (s, o) -> """{"state":"$s","orientation":"$o"}""" },
            changes,
        )
    }

    @Test
    fun eventsAreKeptWhenTheUploadFails() {
        val m = start()
        // With uploads failing, flush must keep both events in the store, in order. Once uploads
        // succeed, a flush empties the store and the last payload carries the notification ids.
        backend.uploadFails = true
        runBlocking {
            GartelorLink.trackEvent(TrackingEventType.NotificationsShow(listOf("n1", "n2"))).join()
            m.tracker.flush()
        }
        assertEquals(listOf("session_start", "link_notifications_show"), stored())
        backend.uploadFails = false
        runBlocking { m.tracker.flush() }
        assertTrue(stored().isEmpty())
        assertEquals("""{"notification_ids":["n1","n2"]}""", backend.events.last()["payload"].toString())
    }

    @Test
    fun reinitializingWithAnotherConfigShutsTheOldSessionDown() {
        val first = start()
        // Initialising again with an equal config keeps the same manager and makes no second
        // session request.
        runBlocking { GartelorLink.initialize(app, config()).join() }
        assertSame(first, GartelorLink.manager)
        val second = start(config("acc 2"))
        assertNotSame(first, second)
        // A different config shuts the old manager down. A second session starts, and the backend
        // has received session_start and a timer event.
        assertEquals(2, backend.sessions.size)
        assertEquals(listOf("session_start", "timer"), received())
    }

    @Test
    fun buildLinkingUrlReplacesSystemParameters() {
        val id = UUID.fromString("00000000-0000-0000-0000-000000000001")
        // Worked example: click_id=9 and sub2=old are removed wherever they appear, and a=1 and
        // the bare b stay in place. Then click_id, sub2 from the placement and account_id are
        // appended in that order, with x y&z form-encoded as x+y%26z.
        assertEquals(
            "https://rewards.example/link?a=1&b&click_id=$id&sub2=promo&account_id=x+y%26z",
            LinkingManager.buildLinkingUrl("https://rewards.example/link?a=1&click_id=9&b&sub2=old", id, PlacementType.PROMO, "x y&z"),
        )
        // A URL without a query gets a question mark added, and a null account id adds no
        // account_id parameter.
        assertEquals("p?click_id=$id&sub2=popup", LinkingManager.buildLinkingUrl("p", id, PlacementType.POPUP, null))
    }

    @Test
    fun urlFilterAllowsOnlyHttpsOnListedDomains() {
        assertTrue(UrlFilter.isAllowed("https://rewards.example/link?x=1"))
        assertTrue(UrlFilter.isAllowed("https://www.rewards-alt.example/"))
        // Only https on a listed host or its www form passes. http, a listed name used as a prefix
        // of another host, a name merely ending in a listed one, other subdomains, javascript and
        // unparseable strings all fail.
        for (url in listOf("http://rewards.example/", "https://rewards.example.evil.test/", "https://evilrewards.example/", "https://a.rewards.example/", "javascript:alert(1)", "not a url")) {
            assertFalse(url, UrlFilter.isAllowed(url))
        }
    }
}
