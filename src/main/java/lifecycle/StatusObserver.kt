/*
 * Passes every status after the first emitted one to StatusCollector.
 */
package lifecycle

import kotlinx.coroutines.flow.drop

internal class StatusObserver(
    private val sdk: LinkSdk,
) {

    suspend fun observe() {
        sdk.statusFlow.drop(1).collect(StatusCollector(sdk))
    }
}
