/*
 * Decides how a retry loop treats a failed HTTP call: status codes and thrown errors are judged
 * retryable or not, timeouts are split into connect failures and stalls, and errors are tagged by
 * request phase. Every Throwable check walks the error and its causes, and the first decisive
 * match wins. Retry-After values become a bounded delay in milliseconds.
 */
package com.garsavan.internal.backend

import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.serialization.ContentConvertException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.PortUnreachableException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLException
import kotlinx.serialization.SerializationException

internal object RetryClassifier {

    private const val HTTP_REQUEST_TIMEOUT = 408

    private const val HTTP_TOO_MANY_REQUESTS = 429

    /**
     * Bounds the cause walk to the error plus four causes, so a cyclic chain still ends; a
     * ConnectTimeoutException wrapping a SocketTimeoutException is judged by the outer one, so it
     * counts as a connect failure, not a stall.
     */
    private const val MAX_CAUSE_DEPTH = 5

    private val SERVER_ERROR_RANGE = 500..599

    private val CLIENT_ERROR_RANGE = 400..499

    /**
     * For example, 408 and 429 are retryable, 404 is not, and 503 is.
     */
    fun isRetryable(status: Int): Boolean =
        status == HTTP_REQUEST_TIMEOUT ||
            status == HTTP_TOO_MANY_REQUESTS ||
            status in SERVER_ERROR_RANGE

    // Unclassified errors are treated as retryable.
    fun isRetryable(error: Throwable): Boolean = causes(error)
        .firstNotNullOfOrNull { classifyDirectly(it) }
        ?: true

    /**
     * True for 400 or 404, but false for 408, 429, any 5xx and any 2xx.
     */
    fun isUndeliverable(status: Int): Boolean =
        status in CLIENT_ERROR_RANGE && !isRetryable(status)

    // A stall is a timeout after the connection was established.
    fun isStall(error: Throwable): Boolean = causes(error)
        .firstNotNullOfOrNull { cause ->
            when (cause) {
                is HttpRequestTimeoutException -> true
                is ConnectTimeoutException -> false
                is SocketTimeoutException -> true
                else -> null
            }
        }
        ?: false

    /**
     * ENCODE when any of the first five chain entries is a serialization or content-conversion
     * failure.
     */
    fun phaseOf(error: Throwable): RequestPhase =
        if (causes(error).any { it is SerializationException || it is ContentConvertException }) {
            RequestPhase.ENCODE
        } else {
            RequestPhase.REQUEST
        }

    // Parses a Retry-After value in seconds, capped at RETRY_AFTER_MAX_SECONDS.
    fun retryAfterMillis(headerValue: String?): Long {
        // Null, blank, non-numeric or date-form values all give 0.
        val seconds = headerValue?.trim()?.toLongOrNull() ?: return 0L
        if (seconds <= 0L) return 0L
        // For example, "45" is capped to 20 seconds and yields 20000.
        return seconds.coerceAtMost(RETRY_AFTER_MAX_SECONDS) * 1_000L
    }

    // The error itself followed by its cause chain, limited to MAX_CAUSE_DEPTH entries.
    private fun causes(error: Throwable): Sequence<Throwable> =
        generateSequence(error) { it.cause }.take(MAX_CAUSE_DEPTH)

    // Returns null when this error alone does not decide retryability.
    private fun classifyDirectly(error: Throwable): Boolean? =
        when (error) {
            is CancellationException -> false
            is ConnectTimeoutException -> true
            is UnknownHostException -> false
            is ConnectException -> false
            is NoRouteToHostException -> false
            is PortUnreachableException -> false
            is SSLException -> false
            is SerializationException -> false
            is ContentConvertException -> false
            is SocketTimeoutException -> true
            is HttpRequestTimeoutException -> true
            else -> null
        }

    private const val RETRY_AFTER_MAX_SECONDS = 20L

    const val RETRY_AFTER_MAX_MS: Long = RETRY_AFTER_MAX_SECONDS * 1_000L
}
