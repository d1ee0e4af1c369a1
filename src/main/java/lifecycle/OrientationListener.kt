/*
 * Turns configuration callbacks into orientation events: it stores the new orientation on the
 * shared observer, then launches a foreground session change on the observer's scope.
 */
package lifecycle

import android.content.ComponentCallbacks
import android.content.res.Configuration
import co.gartelor.link.api.debug
import co.gartelor.link.core.manager.SdkLifecycleObserver
import kotlinx.coroutines.launch

internal class OrientationListener(
    private val observer: SdkLifecycleObserver,
) : ComponentCallbacks {

    override fun onConfigurationChanged(newConfig: Configuration) {
        // Every value other than landscape, including undefined, counts as portrait.
        val newOrientation = if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) "landscape" else "portrait"
        // Configuration changes that leave orientation unchanged emit nothing.
        if (newOrientation == observer.orientation) return
        observer.orientation = newOrientation
        debug(observer.logger, "GartelorLink.Lifecycle", "Orientation changed to $newOrientation")

        observer.scope.launch {
            // Does nothing when the observer has no foreground handler.
            observer.foregroundHandler?.onForeground(newOrientation)
        }
    }

    override fun onLowMemory() {
        // Not used
    }
}
