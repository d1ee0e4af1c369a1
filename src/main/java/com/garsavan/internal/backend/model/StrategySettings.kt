/*
 * Groups five optional AdFormatSettings values, one per named format, into one serializable
 * object.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.Serializable

/**
 * Fields absent from decoded input take their null defaults instead of failing deserialization.
 */
@Serializable
internal data class StrategySettings(
    val interstitial: AdFormatSettings? = null,
    val rewarded: AdFormatSettings? = null,
    val banner: AdFormatSettings? = null,
    val mrec: AdFormatSettings? = null,
    val appOpen: AdFormatSettings? = null
)
