package com.garsavan.internal.backend

import com.garsavan.internal.util.GarsavanLogger

/**
 * Picks the backend host the client reports to and owns the client-side
 * failover state machine for it.
 *
 * Built on the SDK's own request outcomes rather than a periodic probe, so
 * failover costs no extra network.
 *
 * A host is switched away from after [FAILURES_BEFORE_SWITCH] consecutive
 * unreachable outcomes, or immediately when it stalls.
 *
 * A 4xx answer never causes a switch: the request is wrong and moving hosts
 * cannot make it right. A 5xx answer from a secondary host counts as
 * unreachable; any other answer clears the failure count.
 */
class IngestHostSelector(private val hosts: List<IngestHost>) {

    @Volatile
    private var index: Int = 0

    @Volatile
    private var consecutiveFailures: Int = 0

    init {
        // current reads hosts[index], so an empty list would fail on first use.
        require(hosts.isNotEmpty()) { "at least one ingest host is required" }
    }

    /** The host traffic is currently sent to. */
    val current: IngestHost get() = hosts[index]

    /**
     * The host answered (any status). Clears the failure count — except a 5xx
     * answer *from a secondary host*, which counts as unreachable.
     * Returns the newly selected host when that counts as a failure and the count
     * crosses the threshold, null otherwise.
     */
    fun onAnswered(status: Int): IngestHost? {
        // Only a secondary host's 5xx counts as a failure. On the primary, a 5xx clears the count,
        // so server errors alone never move traffic off it.
        if (index != 0 && status in SERVER_ERROR_RANGE) return onUnreachable()
        consecutiveFailures = 0
        return null
    }

    /**
     * The host answered, but too slowly to make progress. Treated as an immediate
     * hard failure. Returns the newly selected host, or null when there is no
     * other host to switch to.
     */
    fun onStalled(): IngestHost? = advance("stalled")

    /**
     * The host could not be reached (timeout, connection failure, transport
     * error). Returns the newly selected host once the count crosses the
     * threshold, or null while tolerating a transient blip.
     */
    fun onUnreachable(): IngestHost? {
        // With a threshold of 2, the first unreachable outcome returns null and the second
        // switches hosts.
        consecutiveFailures++
        if (consecutiveFailures < FAILURES_BEFORE_SWITCH) return null
        return advance("unreachable")
    }

    private fun advance(reason: String): IngestHost? {
        // With one host there is nowhere to go, and the failure count is left as it is.
        if (hosts.size == 1) return null
        val previous = current
        // Wraps around: with ga and relay the index goes 0, 1, 0, so a failing relay falls back to
        // the primary.
        index = (index + 1) % hosts.size
        // Each newly selected host starts with a clean count.
        consecutiveFailures = 0
        GarsavanLogger.info(
            TAG,
            "Ingest host ${previous.id} $reason, switching to ${current.id}"
        )
        return current
    }

    companion object {
        private const val TAG = "IngestHostSelector"

        /** Consecutive failures tolerated before failing over to the next host. */
        private const val FAILURES_BEFORE_SWITCH = 2

        /** The response statuses that mean *this* host failed, not the request. */
        private val SERVER_ERROR_RANGE = 500..599

        /**
         * The ordered host list for an endpoint pair.
         *
         * The relay is a failover only for the production endpoint. Any other
         * endpoint has no second host to fall to, so the list is just the primary.
         */
        fun hostsFor(
            baseEndpoint: String,
            prodEndpoint: String,
            relayEndpoint: String,
        ): List<IngestHost> = if (baseEndpoint == prodEndpoint) {
            // Order matters: index 0 is the primary, the only host whose 5xx is not counted as a
            // failure.
            listOf(
                IngestHost(id = "ga", origin = baseEndpoint),
                IngestHost(id = "relay", origin = relayEndpoint),
            )
        } else {
            listOf(IngestHost(id = "primary", origin = baseEndpoint))
        }
    }
}
