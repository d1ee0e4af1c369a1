package lifecycle

import co.gartelor.link.api.GartelorLink
import co.gartelor.link.api.Status
import kotlinx.coroutines.flow.FlowCollector

internal class StatusCollector(
    private val sdk: LinkSdk,
) : FlowCollector<Status> {

    override suspend fun emit(status: Status) {
        handleStatus(status)
    }

    private suspend fun handleStatus(status: Status) {
        // Listeners hear the new status before any pending polling is resumed.
        GartelorLink.invokeOnStatusChanged(status)
        if (status is Status.Linked && sdk.storage.isPollingPending()) sdk.storage.resumePolling()
    }
}
