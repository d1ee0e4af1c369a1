/*
 * Builds an edit block that writes the polling flag into DataStore preferences.
 */
package notifications

import androidx.datastore.preferences.core.MutablePreferences
import datastore.DataStoreHolder

fun setPollingFlag(enabled: Boolean): suspend (MutablePreferences) -> Unit = { it[DataStoreHolder.POLLING] = enabled }
