/*
 * Plays Unity under Robolectric: the test drives the Garsavan SDK through UnityBridge against a
 * GarsavanBackend, with MAX as the mediation. Callbacks record a step name in done through said,
 * and awaitDone idles the main looper until that name appears. The run covers initialization with
 * CMP settings, event logging, interstitial and rewarded load and show, banner and MREC, and
 * consent queries. It ends with a process pause and a printout of what the backend received. A
 * step name is removed from done before a second wait on it, so that wait needs a new callback.
 */
import android.app.Activity
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.garsavan.GarsavanInitCallback
import com.garsavan.ads.GarsavanAd
import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdsAdViewCallback
import com.garsavan.ads.GarsavanAdsLoadCallback
import com.garsavan.ads.GarsavanAdsShowCallback
import com.garsavan.backend.GarsavanBackend
import com.garsavan.internal.setOnline
import com.garsavan.unity_bridge.UnityBridge
import com.unity3d.player.UnityPlayer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Plays Unity: drives the Garsavan SDK through UnityBridge against the stand-in backend and MAX. */
@RunWith(RobolectricTestRunner::class)
class UnityBridgeExample {
    /**
     * Holds the names of the steps whose callbacks have reported.
     */
    private val done = mutableSetOf<String>()

    /**
     * Runs up to 1000 rounds, each idling the main looper and then sleeping 10 ms, so about 10 s
     * plus the idle time. Idling runs callbacks posted to the main thread, and the wait ends with
     * an IllegalStateException when the time runs out.
     */
    private fun awaitDone(what: String) {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (what in done) return
            Thread.sleep(10)
        }
        error("timed out waiting for $what")
    }

    /**
     * Prints the line, then marks [what] as done.
     */
    private fun said(what: String, line: String) {
        println("  $line")
        done += what
    }

    private fun GarsavanAd.text() = "$adFormat $adUnitId from $networkName, revenue $revenue"

    /**
     * Success and failure both mark the step, so a wait ends on either load result.
     */
    private fun loadCallback(name: String) = object : GarsavanAdsLoadCallback {
        override fun onAdLoadSuccess(ad: GarsavanAd) = said(name, "$name loaded: ${ad.text()}")
        override fun onAdLoadFailed(error: GarsavanAdError) = said(name, "$name load failed: ${error.message}")
    }

    /**
     * Only a show failure or the ad being hidden marks the step, so a wait after a show lasts
     * until the ad is hidden or the show fails. Being shown, a click, paid revenue or a reward
     * only print.
     */
    private fun showCallback(name: String) = object : GarsavanAdsShowCallback {
        override fun onAdShowSuccess(ad: GarsavanAd) = println("  $name shown")
        override fun onAdShowFailed(ad: GarsavanAd?, error: GarsavanAdError) = said(name, "$name show failed: ${error.message}")
        override fun onAdClicked(ad: GarsavanAd) = println("  $name clicked")
        override fun onAdHidden(ad: GarsavanAd) = said(name, "$name hidden")
        override fun onAdRevenuePaid(ad: GarsavanAd) = println("  $name revenue paid: ${ad.revenue}")
        override fun onUserRewarded(ad: GarsavanAd) = println("  $name rewarded")
    }

    /**
     * Either load result marks the view's step; clicks and revenue only print.
     */
    private fun viewCallback(name: String) = object : GarsavanAdsAdViewCallback {
        override fun onAdLoadSuccess(ad: GarsavanAd) = said(name, "$name loaded: ${ad.text()}")
        override fun onAdClicked(ad: GarsavanAd) = println("  $name clicked")
        override fun onAdRevenuePaid(ad: GarsavanAd) = println("  $name revenue paid: ${ad.revenue}")
        override fun onAdLoadFailed(error: GarsavanAdError) = said(name, "$name load failed: ${error.message}")
    }

    @Test
    fun run() = GarsavanBackend().use { backend ->
        backend.adUnits["interstitial"] = listOf("inter-1")
        backend.adUnits["rewarded"] = listOf("reward-1")
        // Sets the current activity as a Unity player would.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
        setOnline(true)

        println("initialize with MAX against ${backend.url}")
        // The arguments are the init config (its customDomain points the SDK at the backend), the
        // MAX mediation info, the init callback, the CMP settings, the CMP completion callback and
        // a version string.
        UnityBridge.initializeWithUnitySdkVersion(
            """{"appId":"demo-app","apiKey":"demo-key","userId":"player-1","parameters":{"customDomain":"${backend.url}"}}""",
            """{"mediationType":"MAX","key":"max-sdk-key"}""",
            object : GarsavanInitCallback {
                override fun onInitialized() = said("init", "initialized; MAX initialised: ${UnityBridge.isSuccessfullyInitialized()}")
                override fun onFailed(message: String) = said("init", "init failed: $message")
            },
            """{"enabled":"true","debugUserGeography":"gdpr"}""",
            { said("cmp", "CMP flow complete, error ${it ?: "none"}") },
            "1.0.0",
        )
        // Every later call needs the SDK initialized, so the test waits for the init callback
        // first.
        awaitDone("init")
        println("  native SDK ${UnityBridge.getNativeSdkVersion()}, country ${UnityBridge.getCountryCode()}")

        println("log events")
        UnityBridge.logInstallEvent(null)
        UnityBridge.logSessionStartEvent("""{"level":3}""")
        UnityBridge.logCustomEvent("boss_defeated", """{"boss":"dragon"}""")
        // The purchase has no error code and no custom payload; the final flush waits for this
        // "purchase" event.
        UnityBridge.logPurchaseEvent("gems_100", "USD", 1.99, "success", null, "order-7", null)

        println("interstitial (floor 2.5)")
        UnityBridge.loadInterstitial("inter-1", 2.5, loadCallback("interstitial"))
        awaitDone("interstitial")
        println("  ready: ${UnityBridge.isInterstitialReady("inter-1")}")
        // Cleared so the next wait needs a show callback, not the earlier load result.
        done -= "interstitial"
        UnityBridge.showInterstitial("inter-1", "level_end", null, showCallback("interstitial"))
        awaitDone("interstitial")

        println("rewarded (no floor)")
        UnityBridge.loadRewarded("reward-1", loadCallback("rewarded"))
        awaitDone("rewarded")
        done -= "rewarded"
        UnityBridge.showRewarded("reward-1", "shop", null, showCallback("rewarded"))
        awaitDone("rewarded")

        println("banner at the bottom centre, MREC at (10, 80) dp")
        UnityBridge.createBannerWithPosition("banner-1", "BOTTOM_CENTER", viewCallback("banner"))
        UnityBridge.setBannerBackgroundColor("banner-1", "#FF000080")
        UnityBridge.loadBanner("banner-1")
        UnityBridge.showBanner("banner-1")
        UnityBridge.createMrecWithCoords("mrec-1", 10.0, 80.0, viewCallback("MREC"))
        UnityBridge.loadMrec("mrec-1")
        UnityBridge.showMrec("mrec-1")
        // Both views are created, loaded and shown first; only then does the test wait on both.
        awaitDone("banner")
        awaitDone("MREC")
        println("  banner layout ${UnityBridge.getBannerLayout("banner-1")}")
        println("  MREC layout ${UnityBridge.getMrecLayout("mrec-1")}")
        println("  adaptive banner height for 728 dp: ${UnityBridge.getAdaptiveBannerHeight(728.0)}")

        println("consent")
        println("  purpose 1 before any answer: ${UnityBridge.getPurposeConsentStatus(1)}")
        UnityBridge.setHasUserConsent(true)
        println("  purpose 1 after consent: ${UnityBridge.getPurposeConsentStatus(1)}, vendor 7: ${UnityBridge.getTcfVendorConsentStatus(7)}")
        println("  consent dialog ${UnityBridge.getConsentDialogState()}, supported CMP ${UnityBridge.hasSupportedCmp()}")

        println("app paused: the queue is flushed")
        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        // The registry must reach RESUMED for the following ON_PAUSE to take effect.
        process.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        process.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        // A lambda, so each call re-reads the accepted events.
        val types = { backend.acceptedEvents().map { it["eventType"]!!.jsonPrimitive.content } }
        // Polls up to 500 times at 10 ms for an accepted "purchase" event, and goes on without
        // failing if none arrives.
        repeat(500) { if ("purchase" !in types()) Thread.sleep(10) }
        println("backend received:")
        backend.received.forEach { println("  ${it.path} -> ${it.status}") }
        backend.acceptedEvents().forEach { event ->
            val custom = (event["attributes"] as? JsonObject)?.get("customEventType")
            println("  event ${event["eventType"]!!.jsonPrimitive.content}${custom?.let { " ($it)" } ?: ""}")
        }
    }
}
