/*
 * Plays Unity under Robolectric for the sound plug-in. The test calls the plug-in's methods by
 * name through unity(...) on a set-up activity, then idles the main looper so that posted work
 * runs. Effect playback is read from the SoundPool's shadow through private fields. The music
 * player is caught as it is created, and its state is printed after background, foreground, a game
 * pause, a resume and a stop.
 */
import android.app.Activity
import android.media.MediaPlayer
import android.media.SoundPool
import com.ixratix.unitysoundmanager.UnityPlugIn
import com.ixratix.unitysoundmanager.field
import com.ixratix.unitysoundmanager.unity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.ShadowSoundPool

/** Plays Unity for the sound plug-in: the JNI calls Unity makes, on the app's assets (src/test/assets). */
@RunWith(RobolectricTestRunner::class)
class SoundPluginExample {
  @Test
  fun run() {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val players = mutableListOf<MediaPlayer>()
    // Each MediaPlayer gets media with a duration of 200 ms and no preparation delay.
    ShadowMediaPlayer.setMediaInfoProvider { MediaInfo(200, 0) }
    // Every created player is collected, so players.last() is the one made most recently, which
    // here is the music player.
    ShadowMediaPlayer.setCreateListener { player, _ -> players += player }

    val plugIn = UnityPlugIn.instance()
    plugIn.unity("setContext", activity)
    plugIn.unity("preloadEffect", "hit.wav")
    plugIn.unity("playEffect", "hit.wav", false, 1.5f, -0.5f, 0.8f)
    plugIn.unity("playMusic", "theme.wav", true)
    shadowOf(activity.mainLooper).idle()

    // field reads private fields by name: first the plug-in's sound object, then its SoundPool.
    val soundPool = plugIn.field("sCocos2dSound").field("mSoundPool") as SoundPool
    for (p in shadowOf(soundPool).field("playedSounds") as List<*>) {
      p as ShadowSoundPool.Playback
      println("effect played: left=${p.leftVolume} right=${p.rightVolume} loop=${p.loop} rate=${p.rate}")
    }
    val music = players.last()
    println("music: playing=${music.isPlaying} looping=${music.isLooping}")
    plugIn.unity("onEnterBackgroundMusic")
    println("after background: playing=${music.isPlaying}")
    plugIn.unity("onEnterForegroundMusic")
    println("after foreground: playing=${music.isPlaying}")
    // After a pause by the game, the background and foreground calls follow, and the printed line
    // shows whether the foreground call started the music again.
    plugIn.unity("pauseMusic")
    plugIn.unity("onEnterBackgroundMusic")
    plugIn.unity("onEnterForegroundMusic")
    println("paused by the game, then background and foreground: playing=${music.isPlaying}")
    plugIn.unity("resumeMusic")
    println("after resume: playing=${music.isPlaying}")
    plugIn.unity("stopMusic")
    println("after stop: player ${shadowOf(music).state}")
  }
}
