/*
 * Robolectric tests cover the ads SDK's fullscreen, banner and MAX adapter paths, with the object
 * graph built by hand against a GarsavanBackend. ads() wires config, event upload, the mediation
 * initializer, reporters, the adapter and the loaders, then waits until mediation has initialised.
 * Calls turns every callback into a string so tests can compare exact sequences, and
 * sentEventTypes reads which events the backend accepted. Each test resets the forced load
 * failures, cancels the shared scope and closes the backend afterwards.
 */
package com.garsavan.ads

import android.app.Activity
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import com.applovin.mediation.ads.MaxFullscreenAd
import com.applovin.sdk.AppLovinSdk
import com.garsavan.ads.GarsavanMediationInfo.GarsavanMediationType
import com.garsavan.ads.GarsavanMediationInfo.GarsavanMediationType.LevelPlay
import com.garsavan.ads.GarsavanMediationInfo.GarsavanMediationType.MAX
import com.garsavan.ads.internal.ConsentSnapshotProvider
import com.garsavan.ads.internal.GarsavanAdsImpl
import com.garsavan.ads.internal.adapter.AdInstanceManagerImpl
import com.garsavan.ads.internal.adapter.ContinuousLoadingStrategy
import com.garsavan.ads.internal.adapter.FullscreenAdapterImpl
import com.garsavan.ads.internal.adapter.applovin.AppLovinAdReviewReporter
import com.garsavan.ads.internal.adapter.applovin.AppLovinExpirationReporter
import com.garsavan.ads.internal.adapter.applovin.ApplovinFunctions
import com.garsavan.ads.internal.adapter.applovin.ApplovinInitializer
import com.garsavan.ads.internal.adapter.applovin.ApplovinInterstitialAd
import com.garsavan.ads.internal.adapter.levelplay.LevelPlayInitializer
import com.garsavan.ads.internal.service.FullscreenAdLoader
import com.garsavan.backend.GarsavanBackend
import com.garsavan.internal.ApplicationLifecycleObserver
import com.garsavan.internal.awaitMain
import com.garsavan.internal.backend.ConfigApiClient
import com.garsavan.internal.backend.EventsApiClient
import com.garsavan.internal.backend.IngestHost
import com.garsavan.internal.debug.RemoteDebugLog
import com.garsavan.internal.network.ConnectivityMonitor
import com.garsavan.internal.repository.ConfigCache
import com.garsavan.internal.repository.ConfigRepositoryImpl
import com.garsavan.internal.repository.EventRepository
import com.garsavan.internal.service.DefaultGaidProvider
import com.garsavan.internal.service.DeviceInfoProvider
import com.garsavan.internal.service.SessionManager
import com.garsavan.internal.service.SystemTimeProvider
import com.garsavan.internal.service.UniqueIdGenerator
import com.garsavan.internal.storage.InMemoryLocalStorage
import com.unity3d.mediation.LevelPlay as LevelPlaySdk
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GarsavanAdsTest {
    private val backend = GarsavanBackend()
    private val context = RuntimeEnvironment.getApplication()
    /**
     * SupervisorJob keeps one failing coroutine from cancelling the others. The scope is cancelled
     * in tearDown so no work outlives a test.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val activity = Robolectric.buildActivity(Activity::class.java).get()
    private val calls = Calls()

    @After
    fun tearDown() {
        // The load-failure switches are static, so they must be reset or they would leak into the
        // next test.
        AppLovinSdk.setTestLoadFailure(false)
        LevelPlaySdk.setTestLoadFailure(false)
        scope.cancel()
        backend.close()
    }

    /** Records every callback by name, a load with its ad format, a failure with its message, revenue with its amount. */
    private class Calls : GarsavanAdsLoadCallback, GarsavanAdsShowCallback, GarsavanAdsAdViewCallback,
        GarsavanAdsExpirationCallback {
        /**
         * Copy-on-write because ad callbacks can arrive on other threads while the test reads the
         * list.
         */
        val list = CopyOnWriteArrayList<String>()
        override fun onAdLoadSuccess(ad: GarsavanAd) { list += "loaded:${ad.adFormat}" }
        override fun onAdLoadFailed(error: GarsavanAdError) { list += "failed:${error.message}" }
        override fun onAdShowSuccess(ad: GarsavanAd) { list += "shown" }
        override fun onAdShowFailed(ad: GarsavanAd?, error: GarsavanAdError) { list += "showFailed" }
        override fun onAdClicked(ad: GarsavanAd) { list += "clicked" }
        override fun onAdHidden(ad: GarsavanAd) { list += "hidden" }
        override fun onAdRevenuePaid(ad: GarsavanAd) { list += "revenue:${ad.revenue}" }
        override fun onUserRewarded(ad: GarsavanAd) { list += "rewarded" }
        override fun onExpiredAdReloaded(expiredAd: GarsavanAd, newAd: GarsavanAd) { list += "expired" }
    }

    /** The app process never pauses here. */
    private object NoLifecycle : Lifecycle() {
        /**
         * Always RESUMED and ignoring observers, so the events client never sees the app go to the
         * background.
         */
        override val currentState = State.RESUMED
        override fun addObserver(observer: LifecycleObserver) = Unit
        override fun removeObserver(observer: LifecycleObserver) = Unit
    }

    /** The ads graph as DependencyContainer.initializeAdsComponents wires it, against [backend]. */
    private fun ads(type: GarsavanMediationType): GarsavanAdsInternal {
        val time = SystemTimeProvider()
        val storage = InMemoryLocalStorage()
        val ids = UniqueIdGenerator()
        val connectivity = ConnectivityMonitor(context)
        val noLog = { RemoteDebugLog.Noop }
        // flushIntervalMs = 50 makes tracked events reach the backend quickly enough for awaitMain
        // to see them.
        val events = EventsApiClient(
            scope, "key", listOf(IngestHost(id = "primary", origin = backend.url)), time,
            ApplicationLifecycleObserver(scope, NoLifecycle), storage, null,
            "app", "2.5.4", "user", noLog, flushIntervalMs = 50,
        )
        val device = DeviceInfoProvider(context, SessionManager(storage, time), DefaultGaidProvider(context), null)
        val eventRepository = EventRepository(events, "app", time, "user", "2.5.4", device, ids) { null }
        val config = ConfigRepositoryImpl(
            ConfigApiClient("key", "app", backend.url, noLog), ConfigCache(storage, time, "user"), type, "user",
            "2.5.4", null, TimeZone.getDefault(), Locale.getDefault(), time, device,
        )
        // init is awaited here so config from the backend, such as holdout and the floor key set
        // earlier, is loaded before anything below reads it.
        runBlocking { config.init() }
        val mediation = GarsavanMediationInfo(type, "sdk-key")
        // MAX gets the AppLovin initializer. Any other type gets the LevelPlay one, with an empty
        // country code when the device reports none.
        val initializer = if (type == MAX) {
            ApplovinInitializer({ AppLovinSdk.getInstance(context) }, { context })
        } else {
            LevelPlayInitializer(context, { device.country ?: "" }, noLog)
        }
        val reviewReporter = AppLovinAdReviewReporter(
            eventRepository, scope, config::isHoldout, config::getInitOutcome, initializer::getCountryCode,
        )
        // Expiration reporting is wired only for MAX, so LevelPlay gets null.
        val expirationReporter = if (type == MAX) AppLovinExpirationReporter(config::isHoldout) else null
        // Passed as a function reference, so a new consent snapshot is taken on each call.
        val consent = ConsentSnapshotProvider(type, context, GarsavanAds.privacySettings)::snapshot
        val manager = AdInstanceManagerImpl(
            type, context, ids, initializer::updateCountryCode, config, reviewReporter, expirationReporter, consent,
            noLog,
        )
        // One adapter and one loading strategy are shared by the interstitial and rewarded loaders
        // built below.
        val adapter = FullscreenAdapterImpl(scope, config, manager, ContinuousLoadingStrategy(scope, manager, config, connectivity))
        fun loader(format: GarsavanAdFormatType) = FullscreenAdLoader(
            scope, eventRepository, adapter, format, initializer::getCountryCode, type.mediatorName, config, consent,
        )
        val ads = GarsavanAdsImpl(
            context, ApplovinFunctions(context, { AppLovinSdk.getInstance(context) }, mediation, reviewReporter = reviewReporter),
            scope, eventRepository, initializer, adapter, loader(GarsavanAdFormatType.INTER),
            loader(GarsavanAdFormatType.REWARD), ids, config, mediation, reviewReporter, expirationReporter, consent,
        )
        var initialized = false
        // initializeMediation suspends, so it runs on scope while awaitMain polls the flag and
        // keeps the main looper running.
        scope.launch { ads.initializeMediation(null, null).also { initialized = true } }
        awaitMain { initialized }
        return ads
    }

    /**
     * Event types the backend accepted, in acceptance order.
     */
    private fun sentEventTypes() = backend.acceptedEvents().map { it["eventType"]!!.jsonPrimitive.content }

    @Test
    fun levelPlayRewardedLoadsShowsAndReportsItsEvents() {
        val levelPlay = ads(LevelPlay)
        levelPlay.loadRewarded("reward-1", calls)
        awaitMain { calls.list.isNotEmpty() }
        assertTrue(levelPlay.isRewardedReady("reward-1"))
        levelPlay.showRewarded(activity, "reward-1", null, null, calls)
        awaitMain { "hidden" in calls.list }
        // After one load, the show must report shown, revenue, reward and hidden in that order.
        // 0.01 is the revenue the LevelPlay SDK reports here.
        assertEquals(listOf("loaded:REWARD", "shown", "revenue:0.01", "rewarded", "hidden"), calls.list)
        // Events upload asynchronously, so the test waits for ad_revenue before checking the load
        // and show events.
        awaitMain { "ad_revenue" in sentEventTypes() }
        assertTrue(sentEventTypes().containsAll(listOf("ad_load_success", "ad_show")))
    }

    @Test
    fun loadFailureReachesTheLoadCallbackWithItsError() {
        val ads = ads(LevelPlay)
        LevelPlaySdk.setTestLoadFailure(true)
        ads.loadInterstitial("inter-1", calls)
        awaitMain { calls.list.isNotEmpty() }
        // The forced failure arrives as exactly one failed callback carrying the SDK's No fill
        // message.
        assertEquals(listOf("failed:No fill"), calls.list)
        assertFalse(ads.isInterstitialReady("inter-1"))
    }

    @Test
    fun overrideFloorGoesOutLocaleFreeAndIsRemovedOnTheNextLoadWithoutOne() {
        backend.overrideBidFloorKey = "floor_key"
        val ads = ads(MAX)
        val locale = Locale.getDefault()
        // A German default locale formats 1.5 as 1,50, so the test checks the floor still goes out
        // as 1.50.
        Locale.setDefault(Locale.GERMANY)
        try {
            ads.loadRewarded("reward-1", GarsavanAdConfig.Builder().setOverrideBidFloor(1.5).build(), calls)
            awaitMain { calls.list.size == 1 }
            assertEquals("1.50", MaxFullscreenAd.getLastLoadExtraParameters("reward-1")["floor_key"])
            ads.loadRewarded("reward-1", calls)
            awaitMain { calls.list.size == 2 }
            // A later load without a floor must drop the key rather than reuse the earlier value.
            assertNull(MaxFullscreenAd.getLastLoadExtraParameters("reward-1")["floor_key"])
        } finally {
            Locale.setDefault(locale)
        }
    }

    @Test
    fun expiredMaxAdReloadedReachesTheExpirationCallbackOnlyInHoldout() {
        // Each holdout value gets a fresh graph, because holdout is read from the backend when
        // config loads.
        for (holdout in listOf(false, true)) {
            backend.holdout = holdout
            val ads = ads(MAX)
            ads.setInterstitialExpiredAdReloadedCallback(calls)
            ads.loadInterstitial("inter-$holdout", calls)
            awaitMain { calls.list.isNotEmpty() }
            calls.list.clear()
            // Expiring the loaded ads makes MAX reload them. The expiration callback must fire
            // only when holdout is true.
            MaxFullscreenAd.expireLoadedAds()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(if (holdout) listOf("expired") else emptyList<String>(), calls.list)
        }
    }

    @Test
    fun destroyingAMaxAdapterDestroysItsLoadedMaxAd() {
        // Built outside ads() so the MAX interstitial adapter is checked alone.
        val ad = ApplovinInterstitialAd(adUnitId = "inter-d", disableAutoRetry = false, overrideBidFloor = null, bidFloor = 0.0, context = context)
        assertTrue(runBlocking { ad.loadAd("load", "request") })
        ad.destroy()
        // destroy must release the loaded ad, so isReady turns false.
        assertFalse(ad.isReady)
    }

    @Test
    fun levelPlayBannerReportsRevenueOncePerFill() {
        val view = ads(LevelPlay).createAdView(activity, "banner-1", GarsavanAdFormatType.BANNER)
        view.listener = calls
        view.load()
        awaitMain { calls.list.size == 2 }
        view.load()
        awaitMain { calls.list.size == 4 }
        // Each load must give exactly one loaded and one revenue callback. The extra idle lets any
        // late duplicate revenue show up before the exact list is compared.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(List(2) { listOf("loaded:BANNER", "revenue:0.01") }.flatten(), calls.list)
    }
}
