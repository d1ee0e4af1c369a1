/*
 * Holds optional per-format ad settings decoded from JSON; absent fields stay null.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.Serializable

@Serializable
internal data class AdFormatSettings(
    val lowCpmShowPercentage: Float? = null,
    val cooldownSeconds: Int? = null,
    val swapRvInter: Boolean? = null,
)
