/*
 * Sends HTTP calls to the backend and offers two wrappers over them: a session check and the
 * linking-mode lookup. Both wrappers go through request, which sets headers from the config, runs
 * on the IO dispatcher and throws IOException on any non-2xx reply.
 */
package session

import co.gartelor.link.api.Config
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** The Link backend at [Config.baseUrl]; every request carries the key and the identifiers. */
class SessionApi(private val config: Config) {
    /**
     * Only success matters here: the body is thrown away, and any failure from request becomes a
     * failed Result.
     */
    suspend fun fetchSession(): Result<Unit> = runCatching { request("GET", "/session"); Unit }

    /** "webview" or "browser"; the browser when the backend cannot say. */
    suspend fun fetchLinkingMode(): String = runCatching {
        // A missing mode field fails on the !!, so the default below also covers a malformed body.
        Json.parseToJsonElement(request("GET", "/linking-mode")).jsonObject["mode"]!!.jsonPrimitive.content
    }.getOrDefault("browser")

    /**
     * Runs on Dispatchers.IO because HttpURLConnection blocks the calling thread.
     */
    suspend fun request(method: String, path: String, body: String? = null): String = withContext(Dispatchers.IO) {
        val connection = URL(config.baseUrl + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.setRequestProperty("X-Integration-Key", config.integrationKey)
            // Optional identifiers are sent only when set, while the key header is sent on every
            // call.
            config.deviceId?.let { connection.setRequestProperty("X-Device-Id", it) }
            config.partnerId?.let { connection.setRequestProperty("X-Partner-Id", it) }
            config.accountId?.let { connection.setRequestProperty("X-Account-Id", it) }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                // The body must be written before responseCode is read, because reading the code
                // sends the request and output can no longer be written after that. Kotlin's
                // toByteArray encodes the body as UTF-8.
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            // A status outside 200..299, for example 404, becomes an IOException naming the
            // method, path and code. Any error body is never read.
            if (connection.responseCode !in 200..299) throw IOException("$method $path: HTTP ${connection.responseCode}")
            connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            // Runs on success and failure alike, after the response has already been read into a
            // String.
            connection.disconnect()
        }
    }
}
