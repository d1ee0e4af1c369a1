/*
 * Sends JSON POSTs with the app's key and id headers to the Config API and decodes a 2xx body into
 * the requested type. Some failures are retried within a RequestPolicy, and RetryClassifier
 * decides which, for HTTP statuses and thrown exceptions alike. Each call returns a Result. A
 * failed call first reports its last failure to the remote debug log.
 */
package com.garsavan.internal.backend

import com.garsavan.internal.backend.model.ConfigInitRequest
import com.garsavan.internal.backend.model.ConfigInitResponse
import com.garsavan.internal.backend.model.FetchStrategyRequest
import com.garsavan.internal.backend.model.FetchStrategyResponse
import com.garsavan.internal.debug.RemoteDebugLog
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.timeout
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.serialization.json.Json

/** JSON of the SDK's backend: unknown keys are ignored, defaults are written. */
internal val backendJson = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}

/** An HTTP client that answers every status (no exception for non-2xx) and applies timeouts. */
internal fun newHttpClient(requestTimeoutMs: Long, connectTimeoutMs: Long = requestTimeoutMs) = HttpClient(OkHttp) {
    expectSuccess = false
    install(HttpTimeout) {
        requestTimeoutMillis = requestTimeoutMs
        connectTimeoutMillis = connectTimeoutMs
    }
}

/** Timeouts and attempts of one Config API call. Retries only follow retryable failures. */
internal data class RequestPolicy(val requestTimeoutMs: Long, val connectTimeoutMs: Long, val maxAttempts: Int)

/** The Config API at [baseEndpoint]: the init call and the strategy fetch. */
internal class ConfigApiClient(
    private val apiKey: String,
    private val appId: String,
    private val baseEndpoint: String,
    private val remoteDebugLogProvider: () -> RemoteDebugLog,
) {
    /**
     * The client's own timeouts are the background ones. Each request in post sets its policy's
     * timeouts on top, so FAST_POLICY calls get the shorter limits.
     */
    private val http = newHttpClient(BACKGROUND_POLICY.requestTimeoutMs, BACKGROUND_POLICY.connectTimeoutMs)

    suspend fun fetchInit(request: ConfigInitRequest, policy: RequestPolicy): Result<ConfigInitResponse> =
        post("/v1/config/init", backendJson.encodeToString(request), policy)

    /**
     * Defaults to BACKGROUND_POLICY, while fetchInit makes the caller choose a policy.
     */
    suspend fun fetchStrategy(
        request: FetchStrategyRequest,
        policy: RequestPolicy = BACKGROUND_POLICY,
    ): Result<FetchStrategyResponse> = post("/v1/config/strategy", backendJson.encodeToString(request), policy)

    /**
     * Inline and reified so that decodeFromString knows T at each call site. The caller encodes
     * body once, and it is resent unchanged on every attempt.
     */
    private suspend inline fun <reified T> post(path: String, body: String, policy: RequestPolicy): Result<T> {
        // Returned as is only when maxAttempts is below 1 and the loop never runs.
        var failure: Exception = IOException("no attempt")
        for (attempt in 1..policy.maxAttempts) {
            // The backoff grows linearly. Attempt 2 waits 1,000 ms and attempt 3 waits 2,000 ms,
            // so BACKGROUND_POLICY waits 3 s in all between its attempts.
            if (attempt > 1) delay(RETRY_DELAY_MS * (attempt - 1))
            try {
                val response = http.post(baseEndpoint + path) {
                    timeout {
                        requestTimeoutMillis = policy.requestTimeoutMs
                        connectTimeoutMillis = policy.connectTimeoutMs
                    }
                    header("apiKey", apiKey)
                    header("appId", appId)
                    contentType(ContentType.Application.Json)
                    setBody(body)
                }
                val status = response.status.value
                // A body that does not decode as T throws here and is classified by the generic
                // catch like a network error.
                if (response.status.isSuccess()) return Result.success(backendJson.decodeFromString<T>(response.bodyAsText()))
                failure = IOException("HTTP $status from $path")
                // A non-retryable status ends the loop with this failure. A retryable one goes on
                // to the next attempt, if any is left.
                if (!RetryClassifier.isRetryable(status)) break
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                failure = e
                if (!RetryClassifier.isRetryable(e)) break
            }
        }
        remoteDebugLogProvider().error("config_api_failed", "Config API call $path failed", failure)
        return Result.failure(failure)
    }

    companion object {
        /** For the first init, inside its 5 s budget: one attempt. */
        val FAST_POLICY = RequestPolicy(requestTimeoutMs = 4_500, connectTimeoutMs = 3_000, maxAttempts = 1)

        /** For background refreshes: longer timeouts, up to three attempts. */
        val BACKGROUND_POLICY = RequestPolicy(requestTimeoutMs = 30_000, connectTimeoutMs = 10_000, maxAttempts = 3)

        private const val RETRY_DELAY_MS = 1_000L
    }
}
