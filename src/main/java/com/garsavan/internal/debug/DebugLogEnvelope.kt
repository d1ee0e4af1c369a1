/*
 * Wraps a DebugLogData so its JSON form nests under a "data" key.
 */
package com.garsavan.internal.debug

import kotlinx.serialization.Serializable

@Serializable
internal data class DebugLogEnvelope(
    val data: DebugLogData,
)
