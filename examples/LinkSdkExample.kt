/*
 * Drives the GartelorLink SDK under Robolectric against a LinkBackend, with the test standing in
 * for the host app, Android and the linking page. The test sets the listeners, initializes the SDK
 * and waits for a status. It then runs linking in WebView mode and completes the link on the
 * backend for the loaded URL. Next it calls the page's JS bridge and waits for onLinkCompleted. A
 * second round re-initializes for another account in browser mode, and a last step fetches
 * notifications and tracks their display. After each round, the process stop is followed by a
 * printout of the events the backend received.
 */
import android.webkit.WebView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import app.webview.WebViewBridge
import co.gartelor.link.android.R
import co.gartelor.link.api.Config
import co.gartelor.link.api.GartelorLink
import co.gartelor.link.api.PlacementType
import co.gartelor.link.api.Status
import co.gartelor.link.api.TrackingEventType
import co.gartelor.link.await
import co.gartelor.link.backend.LinkBackend
import co.gartelor.link.linking.webview.LinkingWebViewActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlinx.serialization.json.jsonPrimitive

/** Plays the host app (and Android and the linking page) against the stand-in Link backend. */
@RunWith(RobolectricTestRunner::class)
class LinkSdkExample {
    /**
     * The Robolectric application serves as the SDK's context, and its shadow records the
     * activities the SDK starts.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The cast lets the test push process lifecycle events itself through handleLifecycleEvent.
     */
    private val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry

    /**
     * Feeds one lifecycle event to the registry, then passes through await with a block that never
     * yields null.
     */
    private fun appMoves(event: Lifecycle.Event) {
        process.handleLifecycleEvent(event)
        await { Unit }
    }

    @Test
    fun run() = LinkBackend().use { backend ->
        GartelorLink.onStatusChanged = { println("  status changed: $it") }
        // Holds the linkedAt of the last completed link; the test waits on it and clears it before
        // the second round.
        var completed: String? = null
        GartelorLink.onLinkCompleted = { completed = it; println("  link completed, linked at $it") }
        GartelorLink.onLinkCancelled = { println("  link cancelled") }
        GartelorLink.onLinkFailed = { println("  link failed: ${it.message}") }
        GartelorLink.onError = { println("  error: ${it.message}") }
        GartelorLink.onNotifications = { println("  notifications: $it") }

        println("initialize against ${backend.baseUrl}")
        GartelorLink.initialize(app, Config("demo-key", backend.baseUrl, accountId = "player 42", deviceId = "device-1"))
        // initialize returns at once and works on a background scope, so the test waits until the
        // status leaves NotInitialized.
        println("status reached: ${await { GartelorLink.status.takeIf { it != Status.NotInitialized } }}")
        appMoves(Lifecycle.Event.ON_START)

        println("startLinking (backend mode ${backend.linkingMode})")
        GartelorLink.startLinking(app, PlacementType.SETTINGS)
        val intent = await { shadowOf(app).nextStartedActivity }
        // Robolectric only records a started intent, so the test builds the linking activity from
        // that intent and runs it to setup itself.
        val activity = Robolectric.buildActivity(LinkingWebViewActivity::class.java, intent).setup().get()
        val webView = activity.findViewById<WebView>(R.id.linkingWebView)
        println("  WebView opened ${shadowOf(webView).lastLoadedUrl}")
        // The page links the account on the backend, then calls the JS bridge.
        backend.completeLink(shadowOf(webView).lastLoadedUrl)
        // This is the object the activity registered as the "GartelorLink" JS interface; the test
        // calls its methods as the page would.
        val page = shadowOf(webView).getJavascriptInterface("GartelorLink") as WebViewBridge
        page.syncLink()
        page.closeWindow()
        await { completed }
        println("outcome: ${GartelorLink.status}")
        appMoves(Lifecycle.Event.ON_STOP)
        // Waits until the backend has received at least two "timer" events.
        printEvents(backend, timers = 2)

        println("re-initialize for another account, browser mode")
        backend.status = "eligible"
        backend.linkingMode = "browser"
        GartelorLink.initialize(app, Config("demo-key", backend.baseUrl, accountId = "player 43", deviceId = "device-1"))
        // Waits for Eligible itself, not just any initialized status, before starting the second
        // linking.
        await { GartelorLink.status.takeIf { it == Status.Eligible } }
        GartelorLink.startLinking(app, PlacementType.PROMO)
        val browser = await { shadowOf(app).nextStartedActivity }
        println("  browser opened ${browser.action} ${browser.dataString}")
        backend.completeLink(browser.dataString!!)
        // Cleared before the app returns to the foreground, so the next wait needs a fresh
        // completion.
        completed = null
        appMoves(Lifecycle.Event.ON_START)
        await { completed }
        println("outcome: ${GartelorLink.status}")

        println("fetchNotifications")
        backend.addNotification("Your reward is ready")
        backend.addNotification("Double points this weekend")
        var shown: List<String>? = null
        // For a JSON string id, toString gives the quoted text, which trim('"') strips: "\"n1\""
        // becomes n1.
        GartelorLink.onNotifications = { items -> shown = items.map { it["id"].toString().trim('"') }; println("  notifications: $items") }
        GartelorLink.fetchNotifications()
        GartelorLink.trackEvent(TrackingEventType.NotificationsShow(await { shown }))
        appMoves(Lifecycle.Event.ON_STOP)
        // The count of five covers every event the backend has received since the start, not only
        // this round's.
        printEvents(backend, timers = 5)
    }

    /** Waits for the uploads up to the [timers]th "timer" event (one per flush point), then prints them. */
    private fun printEvents(backend: LinkBackend, timers: Int) {
        // The block yields null until the names include at least [timers] "timer" entries.
        val names = await { backend.events.map { it["name"]!!.jsonPrimitive.content }.takeIf { n -> n.count { it == "timer" } >= timers } }
        println("events received by the backend so far:")
        names.zip(backend.events).forEach { (name, e) -> println("  $name ${e["payload"]}") }
    }
}
