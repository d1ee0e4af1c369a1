package notifications

import androidx.datastore.preferences.core.MutablePreferences
import datastore.DataStoreHolder

@Suppress("FunctionName")
fun SetPollingFlag(enabled: Boolean): suspend (MutablePreferences) -> Unit = { it[DataStoreHolder.POLLING] = enabled }
