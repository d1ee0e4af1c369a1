package com.elvovia.ad

import com.elvovia.ad.internal.soundstate.d_2
import com.elvovia.ad.internal.soundstate.g_2

@Deprecated("")
@Suppress("DEPRECATION")
class FiveAdImpl private constructor() : FiveAd() {
  companion object {
    @JvmField
    val a: FiveAdImpl = FiveAdImpl()

    val singleton: FiveAd
      get() = a

    val isInitialized: Boolean
      get() = AdLoader.isInitializedForLegacyApi
  }

  @Deprecated("")
  override fun enableSound(enabled: Boolean) {
    val soundStateStore = AdLoader.environmentForLegacyApi.j
    // The update happens under the store's lock. Only the first state is replaced, and ss.b
    // carries over.
    synchronized(soundStateStore.a) {
      val ss = soundStateStore.c
      soundStateStore.c =
          d_2(
              if (enabled) g_2.ENABLED else g_2.DISABLED,
              ss.b)
    }
  }

  override fun isSoundEnabled(): Boolean {
    val ss = AdLoader.environmentForLegacyApi.j.a()
    val states = arrayOf(ss.a, ss.b)
    // A forced disable wins; otherwise the first specified state applies
    val merged =
        if (states.any { it == g_2.FORCE_DISABLED }) g_2.FORCE_DISABLED
        else states.firstOrNull { it != g_2.UNSPECIFIED } ?: g_2.UNSPECIFIED
    return merged.b
  }
}
