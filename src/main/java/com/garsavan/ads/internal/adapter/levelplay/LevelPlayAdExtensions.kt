package com.garsavan.ads.internal.adapter.levelplay

import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.GarsavanAdInternalDto
import com.unity3d.mediation.LevelPlayAdError
import com.unity3d.mediation.LevelPlayAdInfo
import com.unity3d.mediation.impression.LevelPlayImpressionData

/**
 * Extension functions for converting LevelPlay SDK types to Garsavan types.
 */
internal fun LevelPlayAdInfo.toGarsavanAdInternal(
    requestId: String,
    adLoadId: String,
    adFormat: String,
    overrideBidFloor: Double? = null,
): GarsavanAdInternal {
    // Maps adNetwork into networkName and leaves placement null; a blank precision becomes null.
    // ruleBidFloor comes only from overrideBidFloor, never from the ad info.
    return GarsavanAdInternalDto(
        requestId = requestId,
        adLoadId = adLoadId,
        adUnitId = adUnitId,
        revenue = revenue,
        networkName = adNetwork,
        placement = null,
        adFormat = adFormat,
        creativeId = creativeId,
        revenuePrecision = precision?.takeIf { it.isNotBlank() },
        ruleBidFloor = overrideBidFloor,
    )
}

internal fun LevelPlayImpressionData.toGarsavanAdInternal(
    requestId: String,
    adLoadId: String,
    adFormat: String,
    overrideBidFloor: Double? = null,
): GarsavanAdInternal {
    // A null mediationAdUnitId becomes an empty string, and placement goes into the placement
    // field.
    return GarsavanAdInternalDto(
        requestId = requestId,
        adLoadId = adLoadId,
        adUnitId = mediationAdUnitId ?: "",
        revenue = revenue,
        networkName = adNetwork,
        placement = placement,
        adFormat = adFormat,
        creativeId = creativeId,
        revenuePrecision = precision?.takeIf { it.isNotBlank() },
        ruleBidFloor = overrideBidFloor,
    )
}

internal fun LevelPlayAdError.toGarsavanAdError(adUnitId: String?): GarsavanAdError {
    return GarsavanAdError(
        message = errorMessage,
        placementKey = adUnitId,
        platformCode = errorCode,
    )
}

/**
 * Surfaces a non-blank mediation [LevelPlayAdInfo.getCountry] value to [onCountryReceived].
 */
internal fun LevelPlayAdInfo.notifyCountry(onCountryReceived: ((String) -> Unit)?) {
    // A blank country returns early, so the callback only ever receives non-blank values.
    val resolvedCountry = country!!.takeIf { it.isNotBlank() } ?: return
    onCountryReceived?.invoke(resolvedCountry)
}
