package lifecycle

import android.content.Context
import co.gartelor.link.api.GartelorLink
import co.gartelor.link.api.Status
import co.gartelor.link.api.debug
import co.gartelor.link.api.info
import errors.ErrorMapper

class ForegroundRefresh(
    private val sdk: LinkSdk,
    private val context: Context,
) {
    suspend fun refresh(orientation: String) {
        // Never resume an SDK that is explicitly disabled.
        if (sdk.statusFlow.value is Status.Disabled) {
            debug(sdk.logger, "GartelorLink.Lifecycle", "Foreground refresh skipped - SDK is disabled")
            return
        }
        // The data store holder is reloaded before polling is resumed or a status is fetched.
        sdk.dataStoreHolder.load(context)
        // Pending polling is resumed only while linked; otherwise it waits until status becomes
        // Linked.
        if (sdk.statusFlow.value is Status.Linked && sdk.storage.isPollingPending()) {
            sdk.storage.resumePolling()
        }
        sdk.tracker.flush()
        sdk.emitSessionChange("foreground", orientation)

        // This check comes after the session event, so "foreground" is still emitted during a
        // start or sync.
        if (sdk.startLock.isLocked || sdk.syncRunning.get()) {
            // If both are active, the reason reported is the linking flow.
            val reason = if (sdk.startLock.isLocked) "linking flow" else "initialization"
            debug(sdk.logger, "GartelorLink.Lifecycle", "Foreground refresh skipped - $reason in progress")

            return
        }

        if (sdk.awaitingReturn) {
            // Cleared before fetching, so a failed fetch is reported once and not retried on the
            // next foreground.
            sdk.awaitingReturn = false
            info(sdk.logger, "GartelorLink.Linking", "Foreground after system browser - verifying linked status")
            sdk.fetchStatusAfterLinking().onFailure { throwable ->
                GartelorLink.invokeOnError(ErrorMapper.toLinkError(throwable))
            }
        } else {
            sdk.refreshStatusIfNeeded()
        }
    }
}
