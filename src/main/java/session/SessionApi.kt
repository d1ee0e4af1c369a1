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
    suspend fun fetchSession(): Result<Unit> = runCatching { request("GET", "/session"); Unit }

    /** "webview" or "browser"; the browser when the backend cannot say. */
    suspend fun fetchLinkingMode(): String = runCatching {
        Json.parseToJsonElement(request("GET", "/linking-mode")).jsonObject["mode"]!!.jsonPrimitive.content
    }.getOrDefault("browser")

    suspend fun request(method: String, path: String, body: String? = null): String = withContext(Dispatchers.IO) {
        val c = URL(config.baseUrl + path).openConnection() as HttpURLConnection
        try {
            c.requestMethod = method
            c.setRequestProperty("X-Integration-Key", config.integrationKey)
            config.deviceId?.let { c.setRequestProperty("X-Device-Id", it) }
            config.partnerId?.let { c.setRequestProperty("X-Partner-Id", it) }
            config.accountId?.let { c.setRequestProperty("X-Account-Id", it) }
            if (body != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                c.outputStream.use { it.write(body.toByteArray()) }
            }
            if (c.responseCode !in 200..299) throw IOException("$method $path: HTTP ${c.responseCode}")
            c.inputStream.bufferedReader().use { it.readText() }
        } finally {
            c.disconnect()
        }
    }
}
