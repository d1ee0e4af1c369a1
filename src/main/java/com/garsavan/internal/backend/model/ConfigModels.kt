/*
 * Holds the request and response shapes of the Config API's init and strategy calls, plus the
 * in-memory types derived from them. Response fields carry defaults, so a key the backend leaves
 * out decodes to that default. In a response, an empty list or a null means nothing was sent.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.Serializable

@Serializable
internal data class ConfigDeviceInfo(
    val timezone: String,
    val language: String,
    val osVersion: String,
    val unitySdkVersion: String?,
    val countryCode: String,
    val platform: String,
)

/**
 * Sent to the init call. The strategy request adds a requestId to the same client and device data.
 */
@Serializable
internal data class ConfigInitRequest(val clientId: String, val deviceInfo: ConfigDeviceInfo)

@Serializable
internal data class FetchStrategyRequest(
    val clientId: String,
    val requestId: String,
    val deviceInfo: ConfigDeviceInfo,
)

/** The ad unit ids the app registered with the backend, per format. */
@Serializable
internal data class AdUnitsRegistered(
    val interstitial: List<String> = emptyList(),
    val rewarded: List<String> = emptyList(),
    val banner: List<String> = emptyList(),
    val mrec: List<String> = emptyList(),
)

/**
 * A null field means the backend did not set it. The same holds for LevelPlaySettings.
 */
@Serializable
internal data class ApplovinSettings(
    val autoRetryHighCpm: Boolean? = null,
    val backToBackHighCpm: Boolean? = null,
    val overrideBidFloorKey: String? = null,
)

@Serializable
internal data class LevelPlaySettings(
    val autoRetryHighCpm: Boolean? = null,
    val backToBackHighCpm: Boolean? = null,
)

/**
 * inHoldout defaults to true, so a response without that key puts the user in the holdout group.
 */
@Serializable
internal data class ConfigInitResponse(
    val inHoldout: Boolean = true,
    val adUnitsRegistered: AdUnitsRegistered? = null,
    val applovin: ApplovinSettings? = null,
    val levelplay: LevelPlaySettings? = null,
)

/** One ad unit's bid floors in a strategy. */
@Serializable
internal data class AdUnitStrategy(val adUnitId: String, val floors: List<Double> = emptyList())

@Serializable
internal data class FetchStrategyResponse(
    val adUnits: List<AdUnitStrategy> = emptyList(),
    val settings: StrategySettings? = null,
) {
    // False both for an explicit empty list and for a response without adUnits, since that key
    // defaults to empty.
    fun hasAdUnits(): Boolean = adUnits.isNotEmpty()
}

/** Where the config in force came from. */
internal enum class InitOutcome { FRESH, CACHE, FORCE_HOLDOUT }

/** The mediation-specific settings of the init response, for the configured mediator. */
internal data class MediationSettings(
    val autoRetryHighCpm: Boolean?,
    val backToBackHighCpm: Boolean?,
    val overrideBidFloorKey: String? = null,
)
