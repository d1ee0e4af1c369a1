package notifications

import androidx.datastore.preferences.core.edit
import co.gartelor.link.api.GartelorLink
import datastore.DataStoreHolder
import errors.ErrorMapper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import session.SessionApi

/**
 * Account id and notifications. Polling runs while the stored flag is set; it pauses in the
 * background and, being stored, is pending until the next foreground or the next Linked status.
 */
class LinkStorage(
    val dataStoreHolder: DataStoreHolder,
    private val api: SessionApi,
    private val scope: CoroutineScope,
    private val pollingIntervalSec: Int,
) {
    @Volatile
    private var pollJob: Job? = null

    suspend fun saveAccountId(id: String?) {
        dataStoreHolder.store.edit { if (id == null) it.remove(DataStoreHolder.ACCOUNT_ID) else it[DataStoreHolder.ACCOUNT_ID] = id }
    }

    suspend fun fetchNotifications() {
        val items = runCatching {
            Json.parseToJsonElement(api.request("GET", "/notifications")).jsonObject["notifications"]!!.jsonArray.map { it.jsonObject }
        }.getOrElse { return GartelorLink.invokeOnError(ErrorMapper.toError(it)) }
        GartelorLink.invokeOnNotifications(items)
    }

    private suspend fun pollingEnabled() = dataStoreHolder.store.data.first()[DataStoreHolder.POLLING] == true

    fun schedulePolling() {
        if (pollJob?.isActive == true) return
        pollJob = scope.launch {
            while (pollingEnabled()) {
                fetchNotifications()
                delay(pollingIntervalSec * 1000L)
            }
        }
    }

    suspend fun cancelPolling() {
        pollJob?.cancelAndJoin()
        pollJob = null
    }

    /** Before the background flush: polling stops; its stored flag keeps it pending. */
    suspend fun pausePolling() = cancelPolling()

    suspend fun isPollingPending(): Boolean = pollJob?.isActive != true && pollingEnabled()

    suspend fun resumePolling() = schedulePolling()
}
