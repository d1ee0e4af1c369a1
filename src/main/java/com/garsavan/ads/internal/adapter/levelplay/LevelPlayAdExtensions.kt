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
    // Maps adNetwork into adSource and leaves adNetwork null; a blank precision becomes null.
    // estimatedBidFloor comes only from overrideBidFloor, never from the ad info.
    return GarsavanAdInternalDto(
        requestId = requestId,
        adLoadId = adLoadId,
        adUnitId = adUnitId,
        value = revenue,
        adSource = adNetwork,
        adNetwork = null,
        adFormat = adFormat,
        creativeId = creativeId,
        adLoadAt = null,
        adGroup = null,
        precisionType = precision?.takeIf { it.isNotBlank() },
        bidFloorCpm = null,
        estimatedBidFloor = overrideBidFloor,
    )
}

internal fun LevelPlayImpressionData.toGarsavanAdInternal(
    requestId: String,
    adLoadId: String,
    adFormat: String,
    overrideBidFloor: Double? = null,
): GarsavanAdInternal {
    // A null mediationAdUnitId becomes an empty string, and placement goes into the adNetwork
    // field.
    return GarsavanAdInternalDto(
        requestId = requestId,
        adLoadId = adLoadId,
        adUnitId = mediationAdUnitId ?: "",
        value = revenue,
        adSource = adNetwork,
        adNetwork = placement,
        adFormat = adFormat,
        creativeId = creativeId,
        adLoadAt = null,
        adGroup = null,
        precisionType = precision?.takeIf { it.isNotBlank() },
        bidFloorCpm = null,
        estimatedBidFloor = overrideBidFloor,
    )
}

internal fun LevelPlayAdError.toGarsavanAdError(adUnitId: String?): GarsavanAdError {
    return GarsavanAdError(
        error = errorMessage,
        adUnitId = adUnitId,
        errorCode = errorCode,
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
