import com.elvovia.ad.FiveAdImpl
import org.junit.Test

/** Plays the app for the FiveAd sound switch: switches sound both ways and reads the merged state back. */
class FiveAdSoundExample {
  @Test
  fun run() {
    val fiveAd = FiveAdImpl.singleton
    println("initialized before use: ${FiveAdImpl.isInitialized}")
    println("sound enabled at start: ${fiveAd.isSoundEnabled()}")
    fiveAd.enableSound(false)
    println("after enableSound(false): ${fiveAd.isSoundEnabled()}")
    fiveAd.enableSound(true)
    println("after enableSound(true): ${fiveAd.isSoundEnabled()}")
    println("initialized: ${FiveAdImpl.isInitialized}")
  }
}
