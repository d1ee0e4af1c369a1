/*
 * Posts a list of log envelopes as one JSON array to the dataset's ingest path with bearer-token
 * auth. The outcome comes back as a Result instead of being thrown.
 */
package com.garsavan.internal.debug

import com.garsavan.internal.backend.newHttpClient
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** Ships log entries to the Axiom ingest of [dataset] at [ingestBase]. */
internal class AxiomDebugLogClient(
    private val ingestBase: String,
    private val dataset: String,
    private val apiToken: String,
) {
    private val http = newHttpClient(requestTimeoutMs = 15_000)

    suspend fun ingest(entries: List<DebugLogEnvelope>): Result<Unit> = try {
        val response = http.post("$ingestBase/v1/ingest/$dataset") {
            bearerAuth(apiToken)
            contentType(ContentType.Application.Json)
            setBody(Json.encodeToString(entries))
        }
        // A non-2xx answer becomes a failure carrying the status, since the shared client does not
        // throw on it.
        if (response.status.isSuccess()) Result.success(Unit) else Result.failure(IllegalStateException("HTTP ${response.status.value}"))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }
}
