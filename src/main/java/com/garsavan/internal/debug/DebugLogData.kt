/*
 * Holds one debug log entry (service, severity and a free-form JSON payload) for
 * kotlinx.serialization.
 */
package com.garsavan.internal.debug

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
internal data class DebugLogData(
    val service: String,
    val severity: String,
    val payload: JsonObject,
)
