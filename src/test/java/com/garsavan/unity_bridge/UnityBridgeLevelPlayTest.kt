package com.garsavan.unity_bridge

import android.app.Activity
import android.content.Context
import com.garsavan.ads.GarsavanMediationInfo.GarsavanMediationType
import com.garsavan.backend.GarsavanBackend
import com.garsavan.internal.di.DependencyContainer
import com.garsavan.internal.awaitMain
import com.garsavan.internal.setOnline
import com.unity3d.player.UnityPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Initialisation with LevelPlay. The SDK is process-wide and UnityBridgeTest sets it up with MAX, so
 * this class gets a Robolectric sandbox (and class loader) of its own through a package list no other
 * class has.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.garsavan.levelplay_sandbox"])
class UnityBridgeLevelPlayTest {
    @Test
    fun levelPlayStartsWithTheKeptInstallIdAndServesAds() = GarsavanBackend().use { backend ->
        val recorder = startWithLevelPlay(backend, """{"mediationType":"LevelPlay","key":"lp-key","extraInformation":{"n":3}}""")
        recorder.await("initialized")
        assertEquals(GarsavanMediationType.LevelPlay, DependencyContainer.mediationType)
        assertEquals("install-1", DependencyContainer.getInternalUserId())
        assertEquals(1, backend.requests("/v1/config/init").size)
        awaitMain { backend.requests("/v1/config/strategy").isNotEmpty() }
        assertThrows(IllegalArgumentException::class.java) { UnityBridge.getCountryCode() }
        assertEquals(50.0, UnityBridge.getAdaptiveBannerHeight(320.0), 0.0)

        UnityBridge.loadInterstitial("inter-lp", recorder)
        recorder.await("loaded inter-lp null")
        UnityBridge.showInterstitial("inter-lp", null, null, recorder)
        recorder.await("hidden")
    }
}

/**
 * Initialisation with a LevelPlay start that LevelPlay refuses, in a sandbox of its own for the
 * same reason.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.garsavan.levelplay_refused_sandbox"])
class UnityBridgeLevelPlayRefusedTest {
    @Test
    fun aRefusedLevelPlayStartReachesOnFailed() = GarsavanBackend().use { backend ->
        val recorder = startWithLevelPlay(backend, """{"mediationType":"LevelPlay","key":""}""")
        recorder.await("init failed App key is empty")
        assertEquals(listOf("init failed App key is empty"), recorder.events)
    }
}

/** Starts the SDK through the bridge with [mediationInfoJson]. */
private fun startWithLevelPlay(backend: GarsavanBackend, mediationInfoJson: String): Recorder {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    UnityPlayer.currentActivity = activity
    setOnline(true)
    // An install id kept by an earlier launch (one outside the remote log's 1 % sample).
    activity.getSharedPreferences("garsavan_install", Context.MODE_PRIVATE).edit().putString("id", "install-1").commit()
    return Recorder().also { recorder ->
        UnityBridge.initializeWithUnitySdkVersion(
            """{"appId":"app","apiKey":"key","parameters":{"customDomain":"${backend.url}"}}""",
            mediationInfoJson, recorder, """{"enabled":"true"}""", null, " ",
        )
    }
}
