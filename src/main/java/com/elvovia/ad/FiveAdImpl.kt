package com.elvovia.ad

import com.elvovia.ad.internal.soundstate.SoundState
import com.elvovia.ad.internal.soundstate.SoundStates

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
    val soundStateStore = AdLoader.environmentForLegacyApi.soundStateStore
    // The update happens under the store's lock. Only the first state is replaced, and the other
    // state carries over.
    synchronized(soundStateStore.lock) {
      val current = soundStateStore.states
      soundStateStore.states =
          SoundStates(
              if (enabled) SoundState.ENABLED else SoundState.DISABLED,
              current.otherState)
    }
  }

  override fun isSoundEnabled(): Boolean {
    val current = AdLoader.environmentForLegacyApi.soundStateStore.current()
    val states = arrayOf(current.appState, current.otherState)
    // A forced disable wins; otherwise the first specified state applies
    val merged =
        if (states.any { it == SoundState.FORCE_DISABLED }) SoundState.FORCE_DISABLED
        else states.firstOrNull { it != SoundState.UNSPECIFIED } ?: SoundState.UNSPECIFIED
    return merged.soundEnabled
  }
}
