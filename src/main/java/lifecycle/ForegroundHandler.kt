/*
 * Emits a "foreground" session change with an orientation, except while the SDK is Disabled.
 */
package lifecycle

import co.gartelor.link.api.Status

class ForegroundHandler(
    private val sdk: LinkSdk,
    private val orientation: String = "",
) {
    suspend fun foreground() {
        // No foreground signal while the SDK is disabled.
        if (sdk.statusFlow.value is Status.Disabled) return
        sdk.emitSessionChange("foreground", orientation)
    }

    /**
     * Builds a new handler bound to the passed orientation instead of this instance's field.
     */
    suspend fun onForeground(orientation: String) = ForegroundHandler(sdk, orientation).foreground()
}
