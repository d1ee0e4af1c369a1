// Stand-in for the Link backend: session, link status, linking mode, notifications and event upload.
package co.gartelor.link.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/** Serves on 127.0.0.1 at a free port ([baseUrl]) and answers from its own state. */
class LinkBackend : AutoCloseable {
    /** When set, /session fails: the SDK's kill switch. */
    @Volatile var sessionFails = false
    /** When set, /events refuses uploads. */
    @Volatile var uploadFails = false
    /** "webview" or "browser". */
    @Volatile var linkingMode = "webview"
    /** eligible, linked, not_available, blocked or anything else. */
    @Volatile var status = "eligible"
    @Volatile var reason: String? = null
    @Volatile var linkingUrl = "https://rewards.example/link"
    @Volatile var linkedAt: String? = null
    @Volatile var linkedAccount: String? = null
    val notifications = CopyOnWriteArrayList<JsonObject>()
    /** Every event accepted by /events, in order. */
    val events = CopyOnWriteArrayList<JsonObject>()
    val sessions = CopyOnWriteArrayList<String>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val baseUrl get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex -> ex.use { handle(it) } }
        server.start()
    }

    /** The linking page's work: the account behind [pageUrl] (its click_id) is now linked. */
    fun completeLink(pageUrl: String) {
        val query = URI(pageUrl).rawQuery.orEmpty().split("&").associate { it.substringBefore('=') to it.substringAfter('=') }
        require(query["click_id"] != null) { "no click_id in $pageUrl" }
        linkedAccount = query["account_id"]
        linkedAt = Instant.now().toString()
        status = "linked"
    }

    fun addNotification(title: String) {
        notifications += buildJsonObject { put("id", "n${notifications.size + 1}"); put("title", title) }
    }

    private fun handle(ex: HttpExchange) {
        if (ex.requestHeaders.getFirst("X-Integration-Key").isNullOrBlank()) return reply(ex, 401, null)
        val body: JsonObject? = when ("${ex.requestMethod} ${ex.requestURI.path}") {
            "GET /session" -> if (sessionFails) return reply(ex, 503, null) else
                buildJsonObject { put("session_id", UUID.randomUUID().toString().also { sessions += it }) }
            "GET /linking-mode" -> buildJsonObject { put("mode", linkingMode) }
            "GET /link/status" -> buildJsonObject {
                put("status", status)
                when (status) {
                    "eligible" -> put("url", linkingUrl)
                    "linked" -> put("linked_at", linkedAt)
                    else -> put("reason", reason)
                }
            }
            "GET /notifications" -> buildJsonObject { put("notifications", buildJsonArray { notifications.forEach { add(it) } }) }
            "POST /events" -> if (uploadFails) return reply(ex, 500, null) else {
                val sent = Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject
                events += sent["events"]!!.jsonArray.map { it.jsonObject }
                JsonObject(emptyMap())
            }
            else -> return reply(ex, 404, null)
        }
        reply(ex, 200, body)
    }

    private fun reply(ex: HttpExchange, code: Int, body: JsonObject?) {
        val bytes = (body?.toString() ?: "").toByteArray()
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)
}
