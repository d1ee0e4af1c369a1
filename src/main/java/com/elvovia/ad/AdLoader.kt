package com.elvovia.ad

import com.elvovia.ad.internal.soundstate.SoundStateStore

/** The loader's legacy-API environment exists once the loader is set up, on first use. */
object AdLoader {
  private val environment = lazy { Environment() }

  val environmentForLegacyApi: Environment
    get() = environment.value

  val isInitializedForLegacyApi: Boolean
    get() = environment.isInitialized()

  class Environment {
    @JvmField val soundStateStore = SoundStateStore()
  }
}
