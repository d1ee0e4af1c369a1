/*
 * Wires one linking session. create builds a fresh IO scope, a logger, the session API, an event
 * tracker and link storage, then passes them with the config and holder into a LinkingManager.
 * Each call makes new instances, so sessions share only the context, config, stores and holder
 * given to the factory.
 */
package f

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import app.tracking.EventTracker
import app.tracking.TrackingEventList
import co.gartelor.link.api.Config
import co.gartelor.link.api.GartelorLink
import co.gartelor.link.api.GartelorLogger
import e.DataStoreHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import linkstatus.StatusSource
import lifecycle.LinkingManager
import notifications.LinkStorage
import session.SessionApi

/** Builds one session; shutdown cancels its scope, so every session gets a fresh one. */
class SdkSessionFactory(
    private val context: Context,
    private val config: Config,
    @Suppress("unused") private val prefs: DataStore<Preferences>,
    private val events: DataStore<TrackingEventList>,
    private val holder: DataStoreHolder,
) {
    fun create(): LinkingManager {
        // SupervisorJob keeps one failing child coroutine from cancelling the others in the
        // session's scope.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        // When GartelorLink has no logger set, a logger that discards every message is used.
        val logger = GartelorLink.logger ?: GartelorLogger { _, _, _ -> }
        val api = SessionApi(config)
        val tracker = EventTracker(events, api, logger)
        val storage = LinkStorage(holder, api, scope, config.notificationsPollingIntervalSec)
        return LinkingManager(context.applicationContext, scope, config, api, StatusSource(api), storage, tracker, holder, logger, null)
    }
}
