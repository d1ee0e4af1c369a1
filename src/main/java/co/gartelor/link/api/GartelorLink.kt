/*
 * Public entry object of the Link SDK. initialize launches the setup on a background scope and
 * returns its Job. Every other call goes through call, which needs a LinkingManager in manager and
 * otherwise reports InvalidState through onError. The listeners are reached through the invoke
 * helpers, which do nothing when a listener is unset. DataStores are cached by file path in
 * stores, so a later initialize gets the same instance for each file.
 */
package co.gartelor.link.api

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.core.DataStoreFactory
import androidx.datastore.core.Serializer
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.lifecycle.ProcessLifecycleOwner
import app.tracking.TrackingEventList
import app.tracking.TrackingEventsSerializer
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import lifecycle.LinkingManager

/**
 * Entry point for the host app. Calls return at once; results and errors reach the listeners,
 * which are called on a background thread.
 */
object GartelorLink {
    var logger: GartelorLogger? = null
    internal val lock = Mutex()
    /**
     * Null until a session exists; status and call read it when they run.
     */
    internal var manager: LinkingManager? = null

    /**
     * With SupervisorJob, one failing job does not cancel the scope or later calls. The DataStores
     * are created on this scope as well.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // DataStore allows one active instance per file, so the stores outlive re-initialisation.
    private val stores = HashMap<String, DataStore<*>>()

    var onStatusChanged: ((Status) -> Unit)? = null
    var onError: ((GartelorLinkError) -> Unit)? = null
    var onLinkCompleted: ((linkedAt: String) -> Unit)? = null
    var onLinkCancelled: (() -> Unit)? = null
    var onLinkFailed: ((GartelorLinkError) -> Unit)? = null
    var onNotifications: ((List<JsonObject>) -> Unit)? = null

    /**
     * Reads the manager's current status, or NotInitialized when no session exists.
     */
    val status: Status get() = manager?.statusFlow?.value ?: Status.NotInitialized

    fun initialize(context: Context, config: Config, logger: GartelorLogger? = null): Job =
        scope.launch { initializeSdk(logger, config, context) }

    fun startLinking(context: Context, placementType: PlacementType): Job = call { startLinking(context, placementType) }

    fun fetchNotifications(): Job = call { fetchNotifications() }

    fun startNotificationPolling(): Job = call { startNotificationPolling() }

    fun stopNotificationPolling(): Job = call { stopNotificationPolling() }

    /**
     * The event's type string and the payload built by payloadOf make up the tracked event.
     */
    fun trackEvent(event: TrackingEventType): Job = call { tracker.track(event.type, payloadOf(event)) }

    /**
     * Both notification list events use the id-list payload, a click sends notification_id,
     * PromoLoad sends state, and every other type sends an empty object.
     */
    private fun payloadOf(event: TrackingEventType): JsonObject = when (event) {
        is TrackingEventType.NotificationsReceive -> LinkingManager.notificationIdsPayload(event.notificationIds)
        is TrackingEventType.NotificationsShow -> LinkingManager.notificationIdsPayload(event.notificationIds)
        is TrackingEventType.NotificationClick -> buildJsonObject { put("notification_id", event.notificationId) }
        is TrackingEventType.PromoLoad -> buildJsonObject { put("state", event.state) }
        else -> JsonObject(emptyMap())
    }

    /**
     * The manager is read when the job runs, not when call is made. When it is null, the block is
     * skipped and onError receives InvalidState.
     */
    private fun call(block: suspend LinkingManager.() -> Unit): Job = scope.launch {
        val m = manager ?: return@launch invokeOnError(GartelorLinkError.InvalidState("Operation not allowed: SDK is not initialized"))
        m.block()
    }

    internal fun invokeOnError(e: GartelorLinkError) { onError?.invoke(e) }
    internal fun invokeOnStatusChanged(s: Status) { onStatusChanged?.invoke(s) }
    internal fun invokeOnLinkFailed(e: GartelorLinkError) { onLinkFailed?.invoke(e) }
    internal fun invokeOnLinkCancelled() { onLinkCancelled?.invoke() }
    internal fun invokeOnLinkCompleted(linkedAt: String) { onLinkCompleted?.invoke(linkedAt) }
    internal fun invokeOnNotifications(items: List<JsonObject>) { onNotifications?.invoke(items) }

    /**
     * getOrPut under the map's lock runs create at most once for each file path; later calls
     * return the cached store cast to the caller's type.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> store(file: File, create: () -> DataStore<T>): DataStore<T> =
        synchronized(stores) { stores.getOrPut(file.path, create) as DataStore<T> }

    internal fun getOrCreateDataStoreProvider(context: Context): DataStore<Preferences> {
        val file = File(context.filesDir, "datastore/gartelor_link.preferences_pb")
        return store(file) { PreferenceDataStoreFactory.create(scope = scope) { file } }
    }

    @Suppress("UNCHECKED_CAST")
    internal fun getOrCreateEventsProvider(context: Context): DataStore<TrackingEventList> {
        val file = File(context.filesDir, "datastore/gartelor_link_events.json")
        return store(file) { DataStoreFactory.create(TrackingEventsSerializer.INSTANCE as Serializer<TrackingEventList>, scope = scope) { file } }
    }
}

/** Starts a created session: its observer joins the process lifecycle (removed by ObserverTeardown). */
internal fun LinkingManager.attachLifecycleObserver() {
    // Lifecycle observers must be added on the main thread, hence the switch to Dispatchers.Main.
    lifecycleObserver.scope.launch(Dispatchers.Main) {
        ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver)
    }
}
