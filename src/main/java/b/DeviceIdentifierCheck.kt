/*
 * hasIdentifiers is true when deviceId or partnerId is set.
 */
package b

import co.gartelor.link.api.Config

object DeviceIdentifierCheck {
    fun hasIdentifiers(config: Config): Boolean = config.deviceId != null || config.partnerId != null
}
