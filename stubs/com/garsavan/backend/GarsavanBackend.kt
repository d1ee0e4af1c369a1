// Stands in for the Garsavan backend: the Config API (init, strategy) and the events ingest.
package com.garsavan.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * A local Garsavan backend on 127.0.0.1. It answers from its own state, which a caller may change:
 * the user group, the registered ad units with their bid floors, the mediation settings, and queued
 * [Answer]s (status, Retry-After, delay) that the next requests get instead of a normal reply.
 */
class GarsavanBackend : AutoCloseable {

    /** One queued reply: [status] with an optional Retry-After, after [delayMs]. */
    data class Answer(val status: Int, val retryAfter: String? = null, val delayMs: Long = 0)

    /** One request as received, with the status it was answered with. */
    data class Received(val path: String, val at: Long, val status: Int, val body: JsonElement)

    @Volatile var holdout = false
    @Volatile var autoRetryHighCpm = true
    @Volatile var backToBackHighCpm = false
    @Volatile var overrideBidFloorKey: String? = null

    /** Registered ad units by format ("interstitial", "rewarded", "banner", "mrec"). */
    val adUnits = ConcurrentHashMap<String, List<String>>()

    /** Bid floors by ad unit id. */
    val floors = ConcurrentHashMap<String, List<Double>>()

    /** Replies for the next ingest requests and the next Config API requests. */
    val ingestAnswers = ConcurrentLinkedQueue<Answer>()
    val configAnswers = ConcurrentLinkedQueue<Answer>()

    val received = CopyOnWriteArrayList<Received>()

    private val executor = Executors.newCachedThreadPool()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange -> exchange.use { handle(it) } }
        executor = this@GarsavanBackend.executor
        start()
    }

    val url: String = "http://127.0.0.1:${server.address.port}"

    /** The events of every batch the ingest accepted, in arrival order. */
    fun acceptedEvents(): List<JsonObject> = received
        .filter { it.path == EVENTS && it.status in 200..299 }
        .flatMap { batch -> batch.body.jsonObject["events"]!!.jsonArray.map { it.jsonObject } }

    fun requests(path: String): List<Received> = received.filter { it.path == path }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val body = runCatching { Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()) }.getOrNull()
        val queued = when {
            path == EVENTS -> ingestAnswers.poll()
            path.startsWith("/v1/config/") -> configAnswers.poll()
            else -> null
        }
        queued?.let { Thread.sleep(it.delayMs) }
        val (status, reply) = when {
            exchange.requestMethod != "POST" || body == null -> 400 to null
            exchange.requestHeaders.getFirst("apiKey").isNullOrBlank() -> 401 to null
            queued != null -> queued.status to null
            path == EVENTS -> (if ((body as? JsonObject)?.get("events") is JsonArray) 200 else 400) to null
            path == "/v1/config/init" -> 200 to initReply()
            path == "/v1/config/strategy" -> 200 to strategyReply()
            else -> 404 to null
        }
        received += Received(path, System.currentTimeMillis(), status, body ?: JsonObject(emptyMap()))
        queued?.retryAfter?.let { exchange.responseHeaders.add("Retry-After", it) }
        val bytes = (reply?.toString() ?: "{}").encodeToByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun initReply(): JsonElement = buildJsonObject {
        put("inHoldout", holdout)
        putJsonObject("adUnitsRegistered") {
            adUnits.forEach { (format, ids) -> putJsonArray(format) { ids.forEach { add(it) } } }
        }
        putJsonObject("applovin") {
            put("autoRetryHighCpm", autoRetryHighCpm)
            put("backToBackHighCpm", backToBackHighCpm)
            put("overrideBidFloorKey", overrideBidFloorKey)
        }
        putJsonObject("levelplay") {
            put("autoRetryHighCpm", autoRetryHighCpm)
            put("backToBackHighCpm", backToBackHighCpm)
        }
    }

    private fun strategyReply(): JsonElement = buildJsonObject {
        put("adUnits", buildJsonArray {
            adUnits.values.flatten().filter { floors[it] != null }.forEach { id ->
                add(buildJsonObject {
                    put("adUnitId", id)
                    putJsonArray("floors") { floors[id]!!.forEach { add(it) } }
                })
            }
        })
    }

    override fun close() {
        server.stop(0)
        executor.shutdownNow()
    }

    companion object {
        const val EVENTS = "/v1/events"
    }
}
