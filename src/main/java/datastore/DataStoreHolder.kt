/*
 * Wraps a Preferences DataStore with its typed keys. load suspends for the store's current
 * snapshot, which callers read with these keys; ConfigSynchronizer writes the device id under
 * DEVICE_ID.
 */
package datastore

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first

/** The SDK's preferences: account id, device id and the notification polling flag. */
class DataStoreHolder(val store: DataStore<Preferences>) {
    /**
     * first() takes one snapshot and stops collecting, so later edits are not seen in the returned
     * Preferences.
     */
    suspend fun load(@Suppress("unused") context: Context): Preferences = store.data.first()

    companion object {
        val ACCOUNT_ID = stringPreferencesKey("account_id")
        val DEVICE_ID = stringPreferencesKey("device_id")
        val POLLING = booleanPreferencesKey("notifications_polling")
    }
}
