/*
 * Connects the app's lifecycle to the SDK's optional refresh and handler hooks. On each start or
 * stop, the current orientation is read once, logged, and passed to hooks launched on the supplied
 * scope. A start also registers orientationListener on the application context. The
 * callbacksRegistered guard keeps it to one registration until onDestroy removes it. The
 * foreground coroutine is kept in foregroundJob, so a stop can cancel foreground work still in
 * flight before it launches the background hooks.
 */
package co.gartelor.link.core.manager

import android.content.Context
import android.content.res.Configuration
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import co.gartelor.link.api.GartelorLogger
import co.gartelor.link.api.debug
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import lifecycle.BackgroundRefresh
import lifecycle.ForegroundHandler
import lifecycle.ForegroundRefresh
import lifecycle.OrientationListener
import lifecycle.StoppedHandler

class SdkLifecycleObserver(
    internal val context: Context,
    internal val scope: CoroutineScope,
    private val foregroundRefresh: ForegroundRefresh?,
    private val backgroundRefresh: BackgroundRefresh?,
    private val stoppedHandler: StoppedHandler?,
    internal val foregroundHandler: ForegroundHandler?,
    internal val logger: GartelorLogger
) : DefaultLifecycleObserver {

    /**
     * Set from the configuration at construction and never reassigned in this class. Only
     * onDestroy reads it here.
     */
    @Volatile internal var orientation: String = detectOrientation()
    @Volatile private var foregroundJob: Job? = null
    @Volatile internal var callbacksRegistered = false

    internal val orientationListener = OrientationListener(this)

    override fun onStart(owner: LifecycleOwner) {
        // Read before launching, so the hooks get the orientation at the moment of the event
        // rather than when the coroutine runs.
        val currentOrientation = detectOrientation()
        debug(logger, "GartelorLink.Lifecycle", "App moved to foreground (orientation=$currentOrientation)")
        foregroundJob = scope.launch {
            // Listen for configuration changes while the app is in the foreground
            if (!callbacksRegistered) {
                context.applicationContext.registerComponentCallbacks(orientationListener)
                callbacksRegistered = true
            }
            foregroundRefresh?.refresh(currentOrientation)
            foregroundHandler?.onForeground(currentOrientation)
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        val currentOrientation = detectOrientation()
        debug(logger, "GartelorLink.Lifecycle", "App moved to background (orientation=$currentOrientation)")
        // Requests cancellation of any unfinished foreground refresh, so it does not keep running
        // alongside the background work launched below.
        foregroundJob?.cancel()
        foregroundJob = null
        scope.launch {
            backgroundRefresh?.refresh(currentOrientation)
            stoppedHandler?.onStopped(currentOrientation)
        }
    }

    override fun onDestroy(owner: LifecycleOwner) {
        debug(logger, "GartelorLink.Lifecycle", "App destroyed")
        // Uses the stored orientation rather than reading the configuration again.
        scope.launch { stoppedHandler?.onStopped(orientation) }

        // Unregisters only if a start registered the listener. Clearing the flag lets a later
        // start register it again.
        if (callbacksRegistered) {
            context.applicationContext.unregisterComponentCallbacks(orientationListener)
            callbacksRegistered = false
        }
    }

    /**
     * Any value other than landscape, including an undefined orientation, maps to portrait.
     */
    private fun detectOrientation(): String =
        if (context.resources.configuration.orientation ==
            Configuration.ORIENTATION_LANDSCAPE
        ) {
            "landscape"
        } else {
            "portrait"
        }
}
