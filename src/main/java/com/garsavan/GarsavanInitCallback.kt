package com.garsavan

/**
 * Told once [GarsavanSdk.initialize] has finished: analytics ready, and with mediation also the
 * remote config and the mediation SDK. Called on the main thread.
 */
interface GarsavanInitCallback {
    fun onInitialized()

    fun onFailed(message: String)
}
