/*
 * Detaches an SdkLifecycleObserver from the process lifecycle and unregisters its orientation
 * callbacks from the application context.
 */
package lifecycle

import androidx.lifecycle.ProcessLifecycleOwner
import co.gartelor.link.core.manager.SdkLifecycleObserver

internal class ObserverTeardown(
    private val observer: SdkLifecycleObserver,
) {

    suspend fun teardown() {
        // The flag guards repeated calls, so a second teardown does nothing.
        if (!observer.callbacksRegistered) return

        ProcessLifecycleOwner.get().lifecycle.removeObserver(observer)

        observer.context.applicationContext.unregisterComponentCallbacks(observer.orientationListener)
        observer.callbacksRegistered = false
    }
}
