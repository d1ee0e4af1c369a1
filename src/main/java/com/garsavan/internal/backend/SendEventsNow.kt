package com.garsavan.internal.backend

/**
 * Send the queued events right away, with the default send options.
 */
internal suspend fun EventsApiClient.sendEventsNow() {
    // Calls sendEvents with its defaults and passes no options through.
    sendEvents()
}
