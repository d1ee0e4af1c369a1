/*
 * Drives one SDK instance's account-link state: on construction it starts a status observer and an
 * initializer that saves the account id, fetches the session, resolves link status and tracks a
 * session start, or switches to Disabled if the session fetch fails. Status lives in statusFlow,
 * fed from StatusSource events that also record the linking URL startLinking needs. startLinking
 * builds a tracked URL and either hands it to an external app, setting awaitingReturn, or runs a
 * WebView and reconciles status from its result. Mutexes keep linking and status refresh
 * single-flight, and shutdown cancels polling, flushes tracking, tears down the lifecycle
 * observer, then cancels the scope.
 */
package lifecycle

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import androidx.datastore.preferences.core.edit
import app.tracking.BrowserOpenedEvent
import app.tracking.EventTracker
import app.webview.LinkCloseAction
import app.webview.LinkResultCancelled
import app.webview.LinkResultFailed
import session.SessionApi
import co.gartelor.link.api.GartelorLink
import co.gartelor.link.api.GartelorLinkError
import co.gartelor.link.api.GartelorLogger
import co.gartelor.link.api.Config
import co.gartelor.link.api.PlacementType
import co.gartelor.link.api.Status
import co.gartelor.link.api.debug
import co.gartelor.link.api.error
import co.gartelor.link.api.info
import co.gartelor.link.api.verbose
import co.gartelor.link.api.warning
import co.gartelor.link.core.manager.SdkLifecycleObserver
import com.safedk.android.utils.Logger
import datastore.DataStoreHolder
import errors.ErrorMapper
import linkstatus.BlockedEvent
import linkstatus.LinkEligibleEvent
import linkstatus.LinkedEvent
import linkstatus.NotAvailableEvent
import linkstatus.StatusEvent
import linkstatus.StatusSource
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import notifications.LinkStorage
import notifications.setPollingFlag

/**
 * The scope is owned by this instance: shutdown cancels it, ending the init coroutines and
 * anything else launched in it.
 */
class LinkingManager(
    context: Context,
    private val scope: CoroutineScope,
    val config: Config,
    private val backend: SessionApi,
    private val statusSource: StatusSource,
    internal val storage: LinkStorage,
    internal val tracker: EventTracker,
    internal val dataStoreHolder: DataStoreHolder,
    internal val logger: GartelorLogger,
    @Suppress("unused") private val installGate: LinkedHashMap<Any?, Any?>?,
) {
    /**
     * Starts at NotInitialized; refreshStatusIfNeeded treats Linked, Blocked and Disabled as
     * final, and Disabled makes most operations return early.
     */
    val statusFlow = MutableStateFlow<Status>(Status.NotInitialized)
    /**
     * Held for the whole linking flow and taken with tryLock, so a second concurrent startLinking
     * is rejected with an InvalidState error rather than queued.
     */
    internal val startLock = Mutex()
    /**
     * Guards refreshStatusIfNeeded; an overlapping call returns at once instead of waiting, so
     * that path runs at most one status fetch at a time.
     */
    private val pollLock = Mutex()
    /**
     * True only while initialize runs; the finally block resets it even when the session fetch
     * fails or the coroutine is cancelled.
     */
    internal val syncRunning = AtomicBoolean(false)

    /**
     * Set just before the linking URL is handed to an external app; this class only ever sets it
     * to true.
     */
    @Volatile
    internal var awaitingReturn = false
    /**
     * Written only by toStatus: set from an eligible event, cleared by a linked event, left as is
     * for other events.
     */
    private var linkingUrl: String? = null
    /**
     * Snapshot of the Eligible status taken at link start; fetchStatusAfterLinking reads and
     * clears it when its fetch succeeds.
     */
    @Volatile
    private var eligibleStatus: Status.Eligible? = null
    /**
     * Status captured by syncStatusAfterLinking while the WebView is open; close and cancel
     * results publish it before the post-linking fetch, and a failure result discards it.
     */
    @Volatile
    private var savedStatus: Status? = null
    /**
     * Each handler receives this manager; the observer's context is also what emitSessionStart
     * reads orientation from.
     */
    internal val lifecycleObserver = SdkLifecycleObserver(
        context = context,
        scope = scope,
        foregroundRefresh = ForegroundRefresh(this, context),
        backgroundRefresh = BackgroundRefresh(this),
        stoppedHandler = StoppedHandler(this),
        foregroundHandler = ForegroundHandler(this),
        logger = logger,
    )

    /**
     * Two separate coroutines, so status observation does not wait on the network-bound
     * initialization.
     */
    init {
        scope.launch {
            StatusObserver(this@LinkingManager).observe()
        }
        scope.launch {
            initialize()
        }
    }

    private suspend fun initialize() {
        syncRunning.set(true)
        try {
            storage.saveAccountId(config.accountId)
            // On failure the manager is disabled and the method returns; the finally block still
            // clears syncRunning, and no session_start is tracked.
            backend.fetchSession().onFailure {
                handleConfigFailure(it)
                return
            }
            info(logger, "GartelorLink.Lifecycle", "Config loaded successfully")
            // session_start is tracked only after refreshStatusIfNeeded returns, whether its fetch
            // succeeded, failed, or was skipped by the lock.
            refreshStatusIfNeeded()
            emitSessionStart()
        } finally {
            syncRunning.set(false)
        }
    }

    private suspend fun emitSessionStart() {
        val ctx = lifecycleObserver.context
        // Any orientation other than landscape, including undefined, is reported as portrait.
        val orientation = if (
            ctx.resources.configuration.orientation ==
            Configuration.ORIENTATION_LANDSCAPE
        ) {
            "landscape"
        } else {
            "portrait"
        }
        tracker.track(
            "session_start",
            buildJsonObject {
                put("orientation", orientation)
            },
        )
    }

    /**
     * A null state is written as a JSON null under the state key.
     */
    internal suspend fun emitSessionChange(state: String?, orientation: String) {
        tracker.track(
            "session_change",
            buildJsonObject {
                put("state", state)
                put("orientation", orientation)
            },
        )
    }

    // --- Status resolution ---

    private fun StatusEvent.toStatus(): Status = when (this) {
        is LinkEligibleEvent -> {
            // Resolving a status also updates the stored linking URL, so any fetch that yields
            // Eligible refreshes the URL startLinking will use.
            linkingUrl = url
            Status.Eligible
        }
        is LinkedEvent -> {
            linkingUrl = null
            Status.Linked(linkedAt)
        }
        is NotAvailableEvent -> {
            // The warning only adds a log line; the reason string is passed through unchanged.
            if (reason == "unknown_status") {
                warning(
                    logger,
                    "GartelorLink.Linking",
                    "Unknown link availability status received; treating as NotAvailable",
                )
            }
            Status.NotAvailable(reason)
        }
        is BlockedEvent -> Status.Blocked(reason)
    }

    suspend fun refreshStatusIfNeeded() {
        if (!pollLock.tryLock()) return
        try {
            val current = statusFlow.value
            // Already have final state - no need to re-fetch
            if (current is Status.Linked || current is Status.Blocked || current is Status.Disabled) {
                return
            }
            // Failures are logged and reported through the error callback but not rethrown, so the
            // finally releases the lock normally.
            syncStatus("Status resolved", "State fetch failed")
        } finally {
            pollLock.unlock()
        }
    }

    // --- Link operations ---

    suspend fun startLinking(context: Context, placementType: PlacementType) {
        if (!startLock.tryLock()) {
            debug(logger, "GartelorLink.Linking", "startLinking is already in progress")
            GartelorLink.invokeOnError(
                GartelorLinkError.InvalidState("Operation not allowed: startLinking is already in progress"),
            )
            return
        }
        try {
            runLinkingFlow(context, placementType)
        } finally {
            startLock.unlock()
        }
    }

    private suspend fun runLinkingFlow(context: Context, placementType: PlacementType) {
        // Disabled is checked first so it gets the SdkDisabled error instead of the generic
        // InvalidState error below.
        if (statusFlow.value is Status.Disabled) {
            GartelorLink.invokeOnError(GartelorLinkError.SdkDisabled())
            return
        }
        val current = statusFlow.value
        if (current !is Status.Eligible) {
            val msg = "startLinking requires status Eligible, current status is ${current::class.simpleName}"
            debug(logger, "GartelorLink.Linking", msg)
            GartelorLink.invokeOnError(GartelorLinkError.InvalidState("Operation not allowed: $msg"))
            return
        }
        // Saved before the URL check, so if the URL is missing the snapshot stays set until a
        // later successful post-linking fetch clears it.
        eligibleStatus = current
        val url = linkingUrl
        if (url == null) {
            debug(logger, "GartelorLink.Linking", "startLinking called but no linking URL is available")
            GartelorLink.invokeOnLinkFailed(
                GartelorLinkError.LinkingError("Account linking failed: startLinking called but no linking URL is available"),
            )
            return
        }

        // A fresh random id per attempt; it goes into the URL and the log lines so an attempt can
        // be matched across both.
        val clickId = UUID.randomUUID()
        val finalUrl = buildLinkingUrl(url, clickId, placementType, config.accountId)
        // Any mode other than exactly webview, including an unexpected value, takes the
        // external-app path.
        val mode = backend.fetchLinkingMode()

        if (mode != "webview") {
            info(logger, "GartelorLink.Linking", "Opening system browser (placement=$placementType, clickId=$clickId)")
            tracker.track("link_browser_opened", BrowserOpenedEvent.payload)
            // Set before launching so it is already true when the other app comes up; this path
            // returns without waiting for any result.
            awaitingReturn = true
            openLinkingUrl(context, finalUrl)
            return
        }

        info(logger, "GartelorLink.Linking", "Opening WebView (placement=$placementType, clickId=$clickId)")
        // The WebView is created and awaited on the main thread, and startLock stays held by the
        // caller until a result arrives.
        val result = withContext(Dispatchers.Main) { WebViewLink(context, finalUrl, this@LinkingManager).awaitResult() }
        when (result) {
            is LinkCloseAction -> {
                info(logger, "GartelorLink.Linking", "WebView closed by web client, verifying status...")
                // Publishing the status synced during the WebView session first means observers
                // see it even if the following fetch fails.
                savedStatus?.also { savedStatus = null; statusFlow.value = it }
                fetchStatusAfterLinking().onFailure { e ->
                    GartelorLink.invokeOnError(ErrorMapper.toError(e))
                }
            }
            is LinkResultCancelled -> {
                info(logger, "GartelorLink.Linking", "Linking cancelled by user, verifying status...")
                savedStatus?.also { savedStatus = null; statusFlow.value = it }
                fetchStatusAfterLinking().onFailure { e ->
                    GartelorLink.invokeOnError(ErrorMapper.toError(e))
                }
                // If the status is Linked, whether from the saved status or the fresh fetch, the
                // cancel callback is skipped.
                if (statusFlow.value is Status.Linked) return
                GartelorLink.invokeOnLinkCancelled()
            }
            is LinkResultFailed -> {
                error(logger, "GartelorLink.Linking", "Linking failed: ${result.message}")
                // The saved status is dropped unpublished and the fetch result is ignored; only a
                // Linked status afterwards suppresses the failure callback.
                savedStatus = null
                fetchStatusAfterLinking()
                if (statusFlow.value is Status.Linked) return
                GartelorLink.invokeOnLinkFailed(
                    GartelorLinkError.LinkingError("Account linking failed: ${result.message}"),
                )
            }
        }
    }

    private suspend fun openLinkingUrl(context: Context, url: String) {
        val uri: Uri = Uri.parse(url)
        // On API 30+ try a non-browser handler first, then fall back to any browser
        val intent = Intent(Intent.ACTION_VIEW, uri).apply {
            addCategory(Intent.CATEGORY_BROWSABLE)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                flags = flags or Intent.FLAG_ACTIVITY_REQUIRE_NON_BROWSER
            }
            // NEW_TASK lets startActivity work when the passed context is not an Activity.
            flags = flags or Intent.FLAG_ACTIVITY_NEW_TASK
        }

        // Below API 30 the first intent has no non-browser requirement, so if it finds no handler
        // the second, equivalent intent finds none either.
        try {
            startActivitySafe(context, intent)
            return
        } catch (_: ActivityNotFoundException) {
            info(logger, "GartelorLink.Linking", "Contoso app not found, falling back to system browser")
        }

        try {
            startActivitySafe(context, Intent(Intent.ACTION_VIEW, uri).apply {
                addCategory(Intent.CATEGORY_BROWSABLE)
                // Flags are assigned rather than or-ed, so the non-browser requirement from the
                // first intent is absent here.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            })
        } catch (_: ActivityNotFoundException) {
            // Only this case reports a link failure; a successful launch of either intent reports
            // nothing.
            error(logger, "GartelorLink.Linking", "No browser available to handle linking URL")
            GartelorLink.invokeOnLinkFailed(
                GartelorLinkError.LinkingError("Account linking failed: No app available to open the linking URL"),
            )
        }
    }

    /**
     * Publishes the resolved status directly; unlike the post-linking fetch it never fires the
     * completion callback.
     */
    private suspend fun syncStatus(logSuccess: String, logError: String) {
        statusSource.fetchStatus()
            .onSuccess {
                val status = it.toStatus()
                statusFlow.value = status
                info(logger, "GartelorLink.Linking", "$logSuccess: $status")
            }
            .onFailure { e ->
                error(logger, "GartelorLink.Linking", "$logError: $e")
                GartelorLink.invokeOnError(ErrorMapper.toError(e))
            }
    }

    /**
     * Stores the result in savedStatus without publishing it, so statusFlow keeps its value until
     * the WebView result is handled.
     */
    internal suspend fun syncStatusAfterLinking() {
        statusSource.fetchStatus()
            .onSuccess {
                savedStatus = it.toStatus()
                info(logger, "GartelorLink.Linking", "Status synced during linking")
            }
            .onFailure { e ->
                error(logger, "GartelorLink.Linking", "Sync status during linking failed: $e")
                GartelorLink.invokeOnError(ErrorMapper.toError(e))
            }
    }

    /**
     * Returns failure instead of reporting it so each caller chooses: close and cancel map it to
     * an error callback, while the failure path ignores it.
     */
    internal suspend fun fetchStatusAfterLinking(): Result<Unit> {
        statusSource.fetchStatus()
            .onSuccess {
                val before: Status? = eligibleStatus
                eligibleStatus = null
                val status = it.toStatus()
                statusFlow.value = status
                info(logger, "GartelorLink.Linking", "Post-linking status: $status")
                // Example: snapshot Eligible and a fetched LinkedEvent give Linked, so
                // invokeOnLinkCompleted fires with its linkedAt; any other fetched status fires
                // nothing.
                if (before !is Status.Linked && status is Status.Linked) {
                    GartelorLink.invokeOnLinkCompleted(status.linkedAt)
                }
                return Result.success(Unit)
            }
            .onFailure { e ->
                error(logger, "GartelorLink.Linking", "Post-linking status fetch failed: $e")
                return Result.failure(e)
            }
        return Result.success(Unit) // unreachable, but required by compiler
    }

    // --- Config failure ---

    private suspend fun handleConfigFailure(cause: Throwable) {
        // Once Disabled is set, later failures return here, so logging, polling cancel, flush and
        // the SdkDisabled report happen once per disable.
        if (statusFlow.value is Status.Disabled) return
        error(logger, "GartelorLink.Lifecycle", "Config fetch failed - killswitch activated: $cause")
        statusFlow.value = Status.Disabled
        storage.cancelPolling()
        tracker.flush()
        GartelorLink.invokeOnError(GartelorLinkError.SdkDisabled())
    }

    // --- Internal operations ---

    internal suspend fun fetchNotifications() {
        // Disabled returns silently, while any other non-Linked status reports InvalidState.
        if (statusFlow.value is Status.Disabled) return
        if (statusFlow.value !is Status.Linked) {
            GartelorLink.invokeOnError(
                GartelorLinkError.InvalidState("Operation not allowed: fetchNotifications requires status Linked"),
            )
            return
        }
        storage.fetchNotifications()
    }

    internal suspend fun startNotificationPolling() {
        if (statusFlow.value is Status.Disabled) return
        if (statusFlow.value !is Status.Linked) {
            val msg = "Operation not allowed: startNotificationPolling requires status Linked, current status is ${statusFlow.value::class.simpleName}"
            GartelorLink.invokeOnError(GartelorLinkError.InvalidState(msg))
            return
        }
        // The polling flag is persisted through the DataStore before the schedule is set up;
        // stopNotificationPolling clears it in the same order.
        storage.dataStoreHolder.store.edit(setPollingFlag(true))
        storage.schedulePolling()
    }

    internal suspend fun stopNotificationPolling() {
        // Stopping needs no Linked status, only that the SDK is not disabled.
        if (statusFlow.value is Status.Disabled) return
        storage.dataStoreHolder.store.edit(setPollingFlag(false))
        storage.cancelPolling()
    }

    // --- Shutdown ---

    suspend fun shutdown() {
        info(logger, "GartelorLink.Lifecycle", "Shutting down SDK instance")
        storage.cancelPolling()
        verbose(tracker.logger, "GartelorLink.Tracking", "Flush requested")
        // A timer event is tracked before the flush is requested.
        tracker.track("timer")
        tracker.flush()
        // Observer teardown runs on the main thread, and cancelling the scope is the final step.
        withContext(Dispatchers.Main) {
            ObserverTeardown(lifecycleObserver).teardown()
        }
        scope.cancel()
    }

    companion object {
        fun buildLinkingUrl(
            baseUrl: String,
            clickId: UUID,
            placementType: PlacementType,
            accountId: String?,
        ): String {
            // These keys are always written by this method, so any copies already in the base URL
            // are removed first.
            val systemParams = setOf("click_id", "account_id", "sub2")
            val qIdx = baseUrl.indexOf('?')
            val base = if (qIdx >= 0) baseUrl.substring(0, qIdx) else baseUrl
            val query = if (qIdx >= 0) baseUrl.substring(qIdx + 1) else ""
            // Example: "p?a=1&click_id=x" with placement value banner and account abc gives
            // "p?a=1&click_id=<uuid>&sub2=banner&account_id=abc"; parameters are matched by the
            // key before the first equals sign.
            val userParams = if (query.isEmpty()) emptyList() else query.split("&")
                .filter { it.substringBefore('=') !in systemParams }
            val encodedPlacement = URLEncoder.encode(placementType.value, "UTF-8")
            // A null account id leaves account_id out; placement and account are form-encoded,
            // while kept user parameters are copied as they are.
            val encodedAccountId = accountId?.let { URLEncoder.encode(it, "UTF-8") }
            val params = buildList {
                addAll(userParams)
                add("click_id=$clickId")
                add("sub2=$encodedPlacement")
                encodedAccountId?.let { add("account_id=$it") }
            }
            // With no user parameters and no account id the result is still
            // "base?click_id=...&sub2=...".
            return "$base?${params.joinToString("&")}"
        }

        /**
         * Builds an object whose notification_ids array keeps list order; an empty list gives an
         * empty array.
         */
        fun notificationIdsPayload(ids: List<String>): JsonObject = buildJsonObject {
            putJsonArray("notification_ids") {
                ids.forEach { add(JsonPrimitive(it)) }
            }
        }
    }
}

/**
 * Logs a fixed marker, ignores a null intent, and lets ActivityNotFoundException from
 * startActivity propagate, which openLinkingUrl relies on to choose its fallback.
 */
private fun startActivitySafe(context: Context, intent: Intent?) {
    Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
    if (intent == null) return
    context.startActivity(intent)
}
