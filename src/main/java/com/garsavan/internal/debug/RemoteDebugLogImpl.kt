/*
 * Builds each remote log entry as a JSON payload and adds it to an in-memory buffer. The first
 * entry after an idle period launches a job that waits BATCH_DELAY_MS, then ships everything
 * buffered by then in one ingest call. The buffer is guarded by synchronizing on itself, because
 * info and error may be called from any thread while ship runs in scope. Failures to build or to
 * ship an entry are only logged locally.
 */
package com.garsavan.internal.debug

import com.garsavan.internal.repository.EventRepository
import com.garsavan.internal.util.GarsavanLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The remote log of a sampled user: each entry carries the user's ids, holdout flag and time, and
 * entries are shipped through [client] in batches, fire and forget.
 */
internal class RemoteDebugLogImpl(
    private val scope: CoroutineScope,
    private val client: AxiomDebugLogClient,
    private val eventRepository: EventRepository,
    private val appId: String,
    private val userId: String,
    private val sdkVersion: String,
    private val isHoldoutProvider: () -> Boolean?,
    private val timestampProvider: () -> Long,
) : RemoteDebugLog {

    private val buffer = mutableListOf<DebugLogEnvelope>()
    private var shipJob: Job? = null

    override fun info(tag: String, message: String, attrs: Map<String, Any?>) = add("info", tag, message, null, attrs)

    override fun error(tag: String, message: String, throwable: Throwable?, attrs: Map<String, Any?>) =
        add("error", tag, message, throwable, attrs)

    private fun add(severity: String, tag: String, message: String, throwable: Throwable?, attrs: Map<String, Any?>) {
        try {
            val payload = buildJsonObject {
                put("tag", tag)
                put("message", message)
                throwable?.let { put("throwable", it.toString()) }
                put("appId", appId)
                put("userId", userId)
                put("sdkVersion", sdkVersion)
                // The holdout flag may be null, and is then written as JSON null.
                put("holdout", isHoldoutProvider())
                put("timestamp", timestampProvider())
                put("attrs", buildJsonObject {
                    // Booleans and numbers keep their JSON type. Any other value, such as an enum,
                    // is written as its toString.
                    attrs.forEach { (key, value) ->
                        put(key, when (value) {
                            null -> JsonNull
                            is Boolean -> JsonPrimitive(value)
                            is Number -> JsonPrimitive(value)
                            else -> JsonPrimitive(value.toString())
                        })
                    }
                })
            }
            synchronized(buffer) {
                buffer += DebugLogEnvelope(DebugLogData(SERVICE, severity, payload))
                // Only an entry that finds no active job launches one. Entries added in the next 2
                // s join the same batch, so three errors in quick succession ship as one request.
                if (shipJob?.isActive != true) shipJob = scope.launch { delay(BATCH_DELAY_MS); ship() }
            }
        } catch (e: Exception) {
            GarsavanLogger.warn(TAG, "remote log entry dropped: ${e.message}")
        }
    }

    private suspend fun ship() {
        // Copying and clearing under the lock sends entries added during the network call to the
        // buffer for a later batch.
        val batch = synchronized(buffer) { buffer.toList().also { buffer.clear() } }
        client.ingest(batch).onFailure { GarsavanLogger.debug(TAG, "remote log not shipped: ${it.message}") }
    }

    private companion object {
        const val TAG = "RemoteDebugLog"
        const val SERVICE = "garsavan-android-sdk"
        const val BATCH_DELAY_MS = 2_000L
    }
}
