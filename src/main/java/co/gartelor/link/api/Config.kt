package co.gartelor.link.api

/**
 * Settings of one SDK session. [baseUrl] is the Link backend's address; [deviceId] and [partnerId]
 * identify the device or the host's user (at least one is needed).
 */
data class Config(
    val integrationKey: String,
    val baseUrl: String,
    val notificationsPollingIntervalSec: Int = 60,
    val accountId: String? = null,
    val deviceId: String? = null,
    val partnerId: String? = null,
)
