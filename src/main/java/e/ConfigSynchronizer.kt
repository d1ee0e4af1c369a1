package e

import android.content.Context
import androidx.datastore.preferences.core.edit
import co.gartelor.link.api.Config

/**
 * Normalises a config: trims its strings (blank ones become null) and keeps the device id, so a
 * later config without one reuses the last id given.
 */
class ConfigSynchronizer(
    @Suppress("unused") private val context: Context,
    private val holder: DataStoreHolder,
) {
    suspend fun sync(config: Config): Config {
        fun clean(s: String?) = s?.trim()?.ifEmpty { null }
        val deviceId = clean(config.deviceId)
        val prefs = holder.store.edit { if (deviceId != null) it[DataStoreHolder.DEVICE_ID] = deviceId }
        return config.copy(
            integrationKey = config.integrationKey.trim(),
            baseUrl = config.baseUrl.trim().trimEnd('/'),
            accountId = clean(config.accountId),
            deviceId = prefs[DataStoreHolder.DEVICE_ID],
            partnerId = clean(config.partnerId),
        )
    }
}
