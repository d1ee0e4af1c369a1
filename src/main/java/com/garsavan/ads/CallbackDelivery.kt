package com.garsavan.ads

/**
 * How revenue callbacks reach the publisher. Unity selects a mode by its exact constant name.
 */
enum class CallbackDelivery {
    /** Posted to the main thread. */
    MAIN_THREAD,

    /** Delivered at once, on the SDK's worker coroutine. */
    IMMEDIATE,
}
