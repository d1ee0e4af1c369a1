/*
 * Drives UnityBridge with MAX against one backend in holdout mode. With NAME_ASCENDING, rules_
 * runs before the step tests; its only initialise call is expected to throw. step1 is the first to
 * initialise, and later steps call maxReady, which initialises only when no mediation type is set,
 * so a step run alone still works. setUp gives every test a new activity as
 * UnityPlayer.currentActivity and turns the network on. Ad loads, layouts and privacy reads are
 * checked through MAX's SDK objects and MaxFullscreenAd's recorded load parameters.
 */
package com.garsavan.unity_bridge

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.applovin.mediation.ads.MaxFullscreenAd
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration.ConsentDialogState
import com.applovin.sdk.AppLovinSdkConfiguration.ConsentFlowUserGeography
import com.garsavan.GarsavanSdk
import com.garsavan.GarsavanUserGroup
import com.garsavan.ads.GarsavanAd
import com.garsavan.ads.GarsavanAdsExpirationCallback
import com.garsavan.ads.GarsavanMediationInfo.GarsavanMediationType
import com.garsavan.backend.GarsavanBackend
import com.garsavan.internal.di.DependencyContainer
import com.garsavan.internal.awaitMain
import com.garsavan.internal.setOnline
import com.unity3d.player.UnityPlayer
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.json.JSONArray
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/**
 * The SDK as Unity calls it, step by step, with MAX behind the bridge. The SDK and the stand-ins are
 * process-wide, so the tests share one initialisation (done by the first) and one backend, in a
 * Robolectric sandbox (and class loader) of their own: a package list no other class has.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.garsavan.max_sandbox"])
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class UnityBridgeTest {
    /**
     * Kept in the companion so the backend and init helpers outlive each test instance, since
     * JUnit builds a new instance per test.
     */
    companion object {
        // Holdout: MAX expiry reloads are reported only there.
        private val backend = GarsavanBackend().apply {
            holdout = true
            adUnits["interstitial"] = listOf("inter-1")
            adUnits["rewarded"] = listOf("reward-1")
        }

        /**
         * The "gdpr" debug geography is what step1 expects to find in MAX's terms-and-privacy flow
         * settings.
         */
        const val GDPR_CMP = """{"enabled":"true","debugUserGeography":"gdpr"}"""

        @AfterClass
        @JvmStatic
        fun closeBackend() = backend.close()

        fun initJson(userId: String) =
            """{"appId":"app","apiKey":"key","userId":"$userId","parameters":{"customDomain":"${backend.url}","x":" "}}"""

        /**
         * Returns only after "initialized", so the SDK is ready when a caller continues.
         */
        fun init(mediationJson: String?, cmpJson: String?) = Recorder().also {
            UnityBridge.initializeWithUnitySdkVersion(initJson("u1"), mediationJson, it, cmpJson, null, "1.0")
            it.await("initialized")
        }
    }

    private val recorder = Recorder()

    @Before
    fun setUp() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
        setOnline(true)
    }

    /** Every step but the first starts from the MAX setup the first leaves. */
    private fun maxReady() {
        // The MAX init happens only if nothing has set a mediation type yet.
        if (DependencyContainer.mediationType == null) init("""{"mediationType":"MAX","key":"k"}""", GDPR_CMP)
        // Turns the network on again on the context the SDK holds, after a step such as step2 may
        // have taken it away.
        setOnline(true, DependencyContainer.context)
    }

    /**
     * Resuming first means the ON_PAUSE that follows comes from a resumed state.
     */
    private fun pauseApp() = (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).run {
        handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    }

    @Test
    fun step1_analyticsOnlyThenMaxWithCmpKeepsTheFirstConfig() {
        // Incomplete mediation JSON and unreadable CMP settings: analytics only.
        init("""{"mediationType":"MAX"}""", "not json")
        assertNull(DependencyContainer.mediationType)
        assertNull(GarsavanSdk.getSmartFloors())

        val cmp = mutableListOf<String?>()
        UnityBridge.initializeWithUnitySdkVersion(
            initJson("u2"), """{"mediationType":"MAX","key":"k"}""", recorder,
            GDPR_CMP, { cmp += it }, "1.0",
        )
        recorder.await("initialized")
        // The CMP callback is expected exactly once, with null.
        assertEquals(listOf<String?>(null), cmp)
        assertEquals(GarsavanMediationType.MAX, DependencyContainer.mediationType)
        // The second call keeps the first init's user "u1". single() also shows that only one Init
        // request reached the backend.
        assertEquals("u1", DependencyContainer.getInternalUserId())
        val initRequest = backend.requests("/v1/config/init").single().body as JsonObject
        assertEquals("u1", initRequest["clientId"]!!.jsonPrimitive.content)
        val flow = AppLovinSdk.getInstance(DependencyContainer.context).settings.termsAndPrivacyPolicyFlowSettings
        assertTrue(flow.isEnabled)
        assertEquals(ConsentFlowUserGeography.GDPR, flow.debugUserGeography)
        // The backend's holdout flag places the user in the HOLDOUT group.
        assertEquals(GarsavanUserGroup.HOLDOUT, GarsavanSdk.getSmartFloors()!!.userGroup)
        assertTrue(UnityBridge.isSuccessfullyInitialized())
    }

    @Test
    fun step2_theSevenLogCallsArePersistedOfflineAndSentOnAppPause() {
        maxReady()
        // Offline, the seven events below are written to "events_queue" in storage instead of
        // being sent.
        setOnline(false, DependencyContainer.context)
        UnityBridge.logInstallEvent("""{"campaign":"c1"}""")
        UnityBridge.logSessionStartEvent(null)
        UnityBridge.logImpressionEvent(0.02, "banner", "max", "admob", null, null)
        UnityBridge.logFullStateUpdateEvent("""{"level":3}""")
        UnityBridge.logPartialStateUpdateEvent("""{"coins":5}""")
        UnityBridge.logCustomEvent("boss", null)
        UnityBridge.logPurchaseEvent("gems", "USD", 1.99, "success", null, "r1", null)
        // The eventType expected for each of the seven calls above, in the same order.
        val kinds = listOf("install", "session_start", "impression", "user_state_full", "user_state_partial", "custom", "purchase")
        val stored = { runBlocking { DependencyContainer.storage.getString("events_queue") }.orEmpty() }
        awaitMain { kinds.all { "\"$it\"" in stored() } }

        setOnline(true, DependencyContainer.context)
        // The process pause, now online, flushes the stored queue.
        pauseApp()
        awaitMain { backend.acceptedEvents().map { it["eventType"]!!.jsonPrimitive.content }.containsAll(kinds) }
        // A holdout user's events report the smart floor as off.
        val logged = backend.acceptedEvents().filter { it["eventType"]!!.jsonPrimitive.content in kinds }
        // An event without smartFloorEnabled, or with any value but "false", fails this check.
        assertTrue(logged.all { it["smartFloorEnabled"]?.jsonPrimitive?.content == "false" })
    }

    @Test
    fun step3_interstitialFloorExtrasShowAndExpiry() {
        maxReady()
        // Reads this key from the extra parameters of the last MAX load of "inter-1".
        val floorOf = { MaxFullscreenAd.getLastLoadExtraParameters("inter-1")!!["jC7Fp"] }
        UnityBridge.setInterstitialExtraParameter("inter-1", "color", "red")
        UnityBridge.setInterstitialExpiredAdReloadedCallback(GarsavanAdsExpirationCallback { _, _ -> recorder.events += "expired" })
        // A floor of -1.0 leaves the key out (null below). A floor of 0.0 sets it to "0.00", with
        // two decimals.
        UnityBridge.loadInterstitial("inter-1", -1.0, recorder)
        recorder.await("loaded inter-1 null")
        assertNull(floorOf())
        assertEquals("red", MaxFullscreenAd.getLastLoadExtraParameters("inter-1")!!["color"])
        // Clearing the list makes the next await wait for a new load line, not the first one.
        recorder.events.clear()
        UnityBridge.loadInterstitial("inter-1", 0.0, recorder)
        recorder.await("loaded inter-1 null")
        assertEquals("0.00", floorOf())
        assertTrue(UnityBridge.isInterstitialReady("inter-1"))

        // Expiring the loaded ad makes the SDK reload it and report "expired" through the callback
        // set above.
        MaxFullscreenAd.expireLoadedAds()
        recorder.await("expired")
        UnityBridge.showInterstitial("inter-1", "level_end", null, recorder)
        recorder.await("hidden")
        // Keeps only these three lines, so other lines such as "loaded" and "expired" cannot
        // affect the order check.
        assertEquals(listOf("shown", "revenue", "hidden"), recorder.events.filter { it in setOf("shown", "revenue", "hidden") })
    }

    @Test
    fun step4_rewardedLoadsWithoutFloorAndRewardsOnShow() {
        maxReady()
        UnityBridge.setRewardedAdExtraParameter("reward-1", "mode", "x")
        UnityBridge.setRewardedExpiredAdReloadedCallback(GarsavanAdsExpirationCallback { _, _ -> recorder.events += "expired" })
        UnityBridge.loadRewarded("reward-1", recorder)
        recorder.await("loaded reward-1 null")
        assertEquals("x", MaxFullscreenAd.getLastLoadExtraParameters("reward-1")!!["mode"])
        assertTrue(UnityBridge.isRewardedReady("reward-1"))
        MaxFullscreenAd.expireLoadedAds()
        recorder.await("expired")
        UnityBridge.showRewarded("reward-1", "shop", null, recorder)
        recorder.await("hidden")
        // drop(2) skips "loaded reward-1 null" and "expired", leaving the show sequence with
        // "rewarded" before "hidden".
        assertEquals(listOf("shown", "revenue", "rewarded", "hidden"), recorder.events.drop(2))
    }

    @Test
    fun step5_bannersAndMrecsOverTheActivity() {
        maxReady()
        val content = UnityPlayer.currentActivity.requireViewById<ViewGroup>(android.R.id.content)
        val layout = { id: String -> JSONObject(UnityBridge.getBannerLayout(id)) }
        UnityBridge.createBannerWithPosition("banner-1", "bottom_center", recorder)
        UnityBridge.setBannerPlacement("banner-1", "home")
        UnityBridge.setBannerLocalExtraParameter("banner-1", "amazon", "{\"a\":1}")
        // "#11223380" is read as RRGGBBAA and is expected back as the ARGB int 0x80112233.
        UnityBridge.setBannerBackgroundColor("banner-1", "#11223380")
        UnityBridge.loadBanner("banner-1")
        recorder.await("loaded banner-1 home")
        val banner = content.getChildAt(0)
        // A loaded banner stays invisible until showBanner.
        assertEquals(View.INVISIBLE, banner.visibility)
        UnityBridge.showBanner("banner-1")
        UnityBridge.setBannerWidth("banner-1", 400f)
        awaitMain { banner.width > 0 }
        assertEquals(0x80112233.toInt(), (banner.background as ColorDrawable).color)
        // Width 400 comes from setBannerWidth and height 50 is the banner height. bottom_center
        // gives origin_y = content height − 50.
        assertEquals(listOf(400, 50, content.height - 50), layout("banner-1").let { j -> listOf("width", "height", "origin_y").map(j::getInt) })
        UnityBridge.updateBannerPositionCoordinates("banner-1", 5.0, 7.0)
        // Coordinates are applied on a later layout pass, so the test waits for left to become 5
        // before checking origin_y 7.
        awaitMain { banner.left == 5 }
        assertEquals(7, layout("banner-1").getInt("origin_y"))
        UnityBridge.hideBanner("banner-1")
        assertEquals(View.INVISIBLE, banner.visibility)
        UnityBridge.destroyBanner("banner-1")
        // Once the banner is destroyed, its layout reads as an empty JSON object.
        assertEquals("{}", UnityBridge.getBannerLayout("banner-1"))
        // 728 wide gives 90 here; the LevelPlay test gets 50 for 320.
        assertEquals(90.0, UnityBridge.getAdaptiveBannerHeight(728.0), 0.0)

        UnityBridge.createMrecWithCoords("mrec-1", 10.0, 20.0, recorder)
        UnityBridge.loadMrec("mrec-1")
        UnityBridge.showMrec("mrec-1")
        UnityBridge.updateMrecPosition("mrec-1", "TOP_RIGHT")
        recorder.await("loaded mrec-1 null")
        awaitMain { JSONObject(UnityBridge.getMrecLayout("mrec-1")).getInt("width") == 300 }
        // TOP_RIGHT puts the 300×250 MREC at x = content width − 300, y = 0.
        assertEquals(listOf(content.width - 300, 0, 250), JSONObject(UnityBridge.getMrecLayout("mrec-1")).let { j -> listOf("origin_x", "origin_y", "height").map(j::getInt) })
        // banner-1 was destroyed, so the MREC is the only child left on the content view.
        assertEquals(1, content.childCount)
    }

    @Test
    fun step6_maxFunctionsThroughTheBridge() {
        maxReady()
        val sdk = AppLovinSdk.getInstance(DependencyContainer.context)
        assertEquals("US", UnityBridge.getCountryCode())
        UnityBridge.setMuted(true)
        assertTrue(UnityBridge.isMuted())
        UnityBridge.setExtraParameter("test_mode", "true")
        assertEquals("true", sdk.settings.getExtraParameter("test_mode"))
        // Before any consent has been set, all four reads return -1.
        assertEquals(listOf(-1, -1, -1, -1), consentStates())
        assertTrue(UnityBridge.hasSupportedCmp())
        assertEquals(ConsentDialogState.APPLIES, UnityBridge.getConsentDialogState())
        assertEquals(false, UnityBridge.isTablet())
        UnityBridge.showCmpForExistingUserWithCallback { recorder.events += "cmp $it" }
        recorder.await("cmp null")
        // Values are flattened to strings: 1.5 becomes "1.5", the array becomes "[1,2]" and the
        // null member is dropped. A non-object such as "[1]" is tracked with an empty map.
        UnityBridge.trackEvent("level_up", """{"a":"x","n":1.5,"arr":[1,2],"z":null}""")
        UnityBridge.trackEvent("broken", "[1]")
        val tracked = sdk.eventService.trackedEvents.takeLast(2)
        assertEquals(mapOf("a" to "x", "n" to "1.5", "arr" to "[1,2]"), tracked[0].value)
        assertEquals("broken" to emptyMap<String, String>(), tracked[1].toPair())

        UnityBridge.setAdReviewCreativeIdListener(object : UnityAdReviewListener {
            override fun onCreativeIdGenerated(creativeId: String?, ad: GarsavanAd?) { recorder.events += "review ${ad?.adUnitId}" }
        })
        UnityBridge.loadInterstitial("inter-1", recorder)
        recorder.await("loaded inter-1 null")
        UnityBridge.showInterstitial("inter-1", null, null, recorder)
        // Showing the ad makes the review listener report the ad's unit id.
        recorder.await("review inter-1")
    }

    /**
     * The four tri-state consent reads that steps 6 and 7 compare: -1 unset, 0 refused, 1 granted.
     */
    private fun consentStates() = listOf(
        UnityBridge.getPurposeConsentStatus(1),
        UnityBridge.getTcfVendorConsentStatus(2),
        UnityBridge.getSpecialFeatureOptInStatus(1),
        UnityBridge.getAdditionalConsentStatus(3),
    )

    @Test
    fun step7_privacyReachesMaxAndTheTriStateReadsFollow() {
        maxReady()
        val context = DependencyContainer.context
        UnityBridge.setDoNotSell(true)
        UnityBridge.setHasUserConsent(false)
        assertTrue(AppLovinPrivacySettings.isDoNotSell(context))
        assertTrue(AppLovinPrivacySettings.isUserConsentSet(context))
        // Consent false makes all four reads 0; setting it to true below turns them all to 1.
        assertEquals(listOf(0, 0, 0, 0), consentStates())
        UnityBridge.setHasUserConsent(true)
        assertEquals(listOf(1, 1, 1, 1), consentStates())
    }

    @Test
    fun step8_logSwitchRevenueDeliveryAndVersion() {
        maxReady()
        // True once a WARN log containing "Unknown revenue" exists, which an unrecognised delivery
        // mode produces only while logging is on.
        val unknownModeLogged = { ShadowLog.getLogs().any { it.type == Log.WARN && "Unknown revenue" in it.msg } }
        UnityBridge.setLogEnabled(false)
        UnityBridge.setRevenueCallbackDelivery("sometimes")
        assertTrue(!unknownModeLogged())
        UnityBridge.setLogEnabled(true)
        UnityBridge.setRevenueCallbackDelivery("sometimes")
        assertTrue(unknownModeLogged())
        assertEquals("2.5.4", UnityBridge.getNativeSdkVersion())

        // Delivered at once, revenue comes ahead of the posted load callback of the same banner fill.
        UnityBridge.setRevenueCallbackDelivery("IMMEDIATE")
        UnityBridge.createBannerWithCoords("banner-2", 0.0, 0.0, recorder)
        UnityBridge.loadBanner("banner-2")
        recorder.await("loaded banner-2 null")
        // MAIN_THREAD is set back before the assertion, so later steps do not inherit immediate
        // delivery.
        UnityBridge.setRevenueCallbackDelivery("MAIN_THREAD")
        assertEquals(listOf("revenue", "loaded banner-2 null"), recorder.events.toList())
        UnityBridge.destroyBanner("banner-2")
    }

    @Test
    fun rules_initJsonMediationTypeAndJsonValues() {
        // Empty input throws IllegalArgumentException; JSON without an apiKey throws
        // IllegalStateException.
        assertThrows(IllegalArgumentException::class.java) { UnityBridge.parseInitConfig("") }
        assertThrows(IllegalStateException::class.java) { UnityBridge.parseInitConfig("""{"appId":"a"}""") }
        val config = UnityBridge.parseInitConfig("""{"apiKey":1,"appId":"a","parameters":{"d":"x","b":"  ","c":{},"n":null,"e":5}}""")
        // Strings and numbers are kept as strings (5 becomes "5"). Blank strings, objects and
        // nulls are dropped.
        assertEquals(mapOf("d" to "x", "e" to "5"), config.parameters)
        assertNull(config.userId)
        // When every parameter is dropped, parameters is null rather than an empty map.
        assertNull(UnityBridge.parseInitConfig("""{"apiKey":"k","appId":"a","parameters":{"b":" "}}""").parameters)
        assertThrows(IllegalArgumentException::class.java) {
            // The mediation type must match the exact case: "max" is rejected.
            UnityBridge.initializeWithUnitySdkVersion(initJson("u"), """{"mediationType":"max","key":"k"}""", recorder, null, null, null)
        }

        // The private method is reached by reflection and invoked on the UnityBridge object.
        val parse = UnityBridge::class.java.getDeclaredMethod("parseJsonIfString", Any::class.java).apply { isAccessible = true }
        val parsed = { value: Any? -> parse.invoke(UnityBridge, value) }
        // String input is trimmed and parsed: "  42 " becomes Int 42 and "true" becomes Boolean.
        // Blank text, "null" and malformed JSON give null. A non-string such as 7L is returned
        // unchanged.
        assertEquals(42, parsed("  42 "))
        assertEquals(1, (parsed("""{"a":1}""") as JSONObject).getInt("a"))
        assertEquals(2, (parsed("[1,2]") as JSONArray).length())
        assertEquals(true, parsed("true"))
        assertNull(parsed("   "))
        assertNull(parsed("null"))
        assertNull(parsed("{bad"))
        assertEquals(7L, parsed(7L))
    }
}
