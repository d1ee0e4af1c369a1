/*
 * Robolectric tests that call UnityPlugIn's methods by reflection and check what reaches
 * Robolectric's SoundPool and MediaPlayer shadows. Before each test, setUp makes every media
 * source playable, records each MediaPlayer created and hands the plug-in the activity as its
 * context. Each test then plays, idles the main looper and asserts on private or shadow state.
 */
package com.ixratix.unitysoundmanager

import android.app.Activity
import android.media.MediaPlayer
import android.media.SoundPool
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSoundPool

@RunWith(RobolectricTestRunner::class)
class UnityPlugInTest {
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val plugIn = UnityPlugIn()
  private val players = mutableListOf<MediaPlayer>()

  @Before
  fun setUp() {
    // Every data source gets a 200 ms length and no preparation delay, so whatever asset the
    // plug-in opens can be prepared.
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200, 0) }
    // Collects each MediaPlayer Robolectric creates, because the plug-in keeps its own player
    // private.
    ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
    plugIn.unity("setContext", activity)
  }

  @Test
  fun effectPlaysTheResourcesAssetWithPanGainAndPitch() {
    plugIn.unity("playEffect", "hit.wav", true, 3f, 0.25f, 0.5f)
    plugIn.unity("playEffect", "missing.wav", false, 1f, 0f, 1f)
    shadowOf(activity.mainLooper).idle()

    val soundPool = plugIn.field("sCocos2dSound").field("mSoundPool") as SoundPool
    val played = shadowOf(soundPool).field("playedSounds") as List<*>
    // Only one playback is expected, so missing.wav must play nothing. Left 0.375 is gain 0.5 × (1
    // − pan 0.25), right stays 0.5, loop true becomes -1, and pitch 3 is capped at SoundPool's top
    // rate of 2.
    assertEquals(listOf(ShadowSoundPool.Playback(0, 0.375f, 0.5f, 1, -1, 2f)), played)
  }

  @Test
  fun musicPlaysAndForegroundResumesOnlyWhatTheBackgroundPaused() {
    plugIn.unity("playMusic", "theme.wav", true)
    shadowOf(activity.mainLooper).idle()
    val music = players.single()
    assertTrue(music.isPlaying && music.isLooping)

    plugIn.unity("onEnterBackgroundMusic")
    assertFalse(music.isPlaying)
    plugIn.unity("onEnterForegroundMusic")
    assertTrue(music.isPlaying)

    plugIn.unity("pauseMusic")
    plugIn.unity("onEnterBackgroundMusic")
    plugIn.unity("onEnterForegroundMusic")
    assertFalse(music.isPlaying)
    plugIn.unity("resumeMusic")
    assertTrue(music.isPlaying)
  }
}

/** Calls a private method the way Unity's JNI does. */
fun Any.unity(name: String, vararg args: Any): Any? =
    javaClass.declaredMethods
        .first { it.name == name && it.parameterCount == args.size }
        .also { it.isAccessible = true }
        .invoke(this, *args)

/**
 * Reads only fields declared on the receiver's own class, not a superclass; a null value throws
 * through !!.
 */
fun Any.field(name: String): Any =
    javaClass.getDeclaredField(name).also { it.isAccessible = true }.get(this)!!
