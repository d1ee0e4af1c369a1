/*
 * Handles the stopped lifecycle event. Unless the SDK status is Disabled, it emits a "stopped"
 * session change with the orientation. It then asks the tracker for a "timer" flush followed by
 * flushAll.
 */
package lifecycle

import co.gartelor.link.api.Status
import co.gartelor.link.api.debug
import co.gartelor.link.api.verbose

class StoppedHandler(
    private val sdk: LinkSdk,
) {
    suspend fun onStopped(orientation: String) {
        if (sdk.statusFlow.value is Status.Disabled) {
            debug(sdk.logger, "GartelorLink.Lifecycle", "Stopped skipped - SDK disabled")

            return
        }
        // Same as background except polling is not paused here.
        sdk.emitSessionChange("stopped", orientation)
        verbose(sdk.tracker.logger, "GartelorLink.Tracking", "Flush requested")
        sdk.tracker.flushTimer("timer")
        sdk.tracker.flushAll()
    }
}
