/*
 * Handles the app moving to background. Unless the SDK status is Disabled, it pauses storage
 * polling and emits a "background" session change with the given orientation. It then asks the
 * tracker for a "timer" flush followed by flushAll.
 */
package lifecycle

import co.gartelor.link.api.Status
import co.gartelor.link.api.debug
import co.gartelor.link.api.verbose

class BackgroundRefresh(
    private val sdk: LinkSdk,
) {
    suspend fun refresh(orientation: String) {
        if (sdk.statusFlow.value is Status.Disabled) {
            debug(sdk.logger, "GartelorLink.Lifecycle", "Background skipped - SDK disabled")

            return
        }
        // Polling is paused before the session event and the tracker flushes.
        sdk.storage.pausePolling()
        sdk.emitSessionChange("background", orientation)
        verbose(sdk.tracker.logger, "GartelorLink.Tracking", "Flush requested")
        sdk.tracker.flushTimer("timer")
        sdk.tracker.flushAll()
    }
}
