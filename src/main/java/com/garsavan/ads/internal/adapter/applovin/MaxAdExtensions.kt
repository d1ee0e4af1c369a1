package com.garsavan.ads.internal.adapter.applovin

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdWaterfallInfo
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxMediatedNetworkInfo
import com.applovin.mediation.MaxNetworkResponseInfo
import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.GarsavanAdInternalDto
import com.garsavan.ads.GarsavanAdNetworkResponse
import com.garsavan.ads.GarsavanAdWaterfallInfo

import java.lang.reflect.Method

/**
 * Translates AppLovin MAX
 * SDK types to garsavan-ads `GarsavanAdInternal` shapes.
 */

private const val GET_INITIALIZATION_STATUS = "getInitializationStatus"

/** Returned when the mediated network's initialization status can't be read. */
private const val INITIALIZATION_STATUS_UNKNOWN: Int = -1

/**
 * Reflected accessors for one runtime class, cached so the lookup runs once
 * per class instead of on every call.
 */
private class StatusReader(
    val type: Class<*>,
    val getStatus: Method?,
    val getCode: Method?,
)

/**
 * Holds one class at a time, so a different runtime class replaces the entry. A race can resolve
 * twice, and the last write wins. A given class always resolves to the same reader.
 */
@Volatile private var cachedStatusReader: StatusReader? = null

/**
 * Reads the mediated network's initialization status code by reflection,
 * through `getInitializationStatus()` and then `getCode()` on its result.
 *
 * Returns [INITIALIZATION_STATUS_UNKNOWN] when either method can't be resolved,
 * the status is null, or the invocation fails.
 */
internal fun initializationStatusCode(mediatedNetwork: MaxMediatedNetworkInfo): Int {
    val reader = statusReaderFor(mediatedNetwork::class.java)
    val getStatus = reader.getStatus ?: return INITIALIZATION_STATUS_UNKNOWN
    val getCode = reader.getCode ?: return INITIALIZATION_STATUS_UNKNOWN
    return runCatching {
        // This returns from the lambda only. Exceptions thrown by either invoke are caught and
        // become the unknown code.
        val status = getStatus.invoke(mediatedNetwork) ?: return@runCatching INITIALIZATION_STATUS_UNKNOWN
        (getCode.invoke(status) as? Int) ?: INITIALIZATION_STATUS_UNKNOWN
    }.getOrDefault(INITIALIZATION_STATUS_UNKNOWN)
}

/**
 * `getInitializationStatus()` as declared on the `MaxMediatedNetworkInfo`
 * interface, or null when the interface doesn't declare it; in that case
 * the runtime class's `methods` are scanned instead.
 */
private val interfaceStatusGetter: Method? by lazy {
    runCatching {
        MaxMediatedNetworkInfo::class.java.getMethod(GET_INITIALIZATION_STATUS)
    }.getOrNull()
}

private fun resolveStatusReader(type: Class<*>): StatusReader {
    // The interface's declared method is preferred. The runtime class's public methods are scanned
    // only when the interface lacks it.
    val getStatus = interfaceStatusGetter
        ?: type.methods.firstOrNull {
            it.name == GET_INITIALIZATION_STATUS && it.parameterTypes.isEmpty()
        }
    // getCode is looked up on the declared return type, not on the runtime class of the returned
    // status.
    val getCode = getStatus?.returnType?.let { returned ->
        runCatching { returned.getMethod("getCode") }.getOrNull()
    }
    return StatusReader(type, getStatus, getCode)
}

private fun statusReaderFor(type: Class<*>): StatusReader {
    val cached = cachedStatusReader
    // Classes are compared by identity. If two classes alternate, every call resolves again.
    if (cached != null && cached.type === type) return cached
    return resolveStatusReader(type).also { cachedStatusReader = it }
}

/**
 * Negative latency is reported as null.
 */
internal fun MaxError.toGarsavanAdError(adUnitId: String?): GarsavanAdError {
    // A code of 0 or -1 counts as "no mediated error" unless a non-blank message is present. For
    // example, -1 with a blank message gives two nulls, while -1 with the message "timeout" keeps
    // -1.
    val hasMediatedError =
        mediatedNetworkErrorMessage.isNotBlank() ||
            (mediatedNetworkErrorCode != 0 && mediatedNetworkErrorCode != -1)
    return GarsavanAdError(
        message = message,
        placementKey = adUnitId,
        platformCode = code,
        mediatedNetworkErrorCode = if (hasMediatedError) mediatedNetworkErrorCode else null,
        mediatedNetworkErrorMessage = mediatedNetworkErrorMessage.takeIf { hasMediatedError && it.isNotBlank() },
        requestLatencyMillis = requestLatencyMillis.takeIf { it >= 0 },
        waterfall = waterfall?.toGarsavanWaterfallInfo(),
    )
}

/**
 * Converts a MAX `MaxAd` to a `GarsavanAdInternal` implementation.
 *
 * @param overrideBidFloor bid floor to report with the ad, or null for none.
 * @param adFormat format label to use instead of the ad's own format label.
 */
internal fun MaxAd.toGarsavanAdInternal(
    requestId: String,
    adLoadId: String,
    overrideBidFloor: Double? = null,
    adFormat: String? = null,
): GarsavanAdInternal = GarsavanAdInternalDto(
    requestId = requestId,
    adLoadId = adLoadId,
    adUnitId = adUnitId ?: "",
    revenue = revenue,
    networkName = networkName,
    placement = placement,
    adFormat = adFormat ?: format?.label.orEmpty(),
    creativeId = creativeId,
    requestLatencyMillis = requestLatencyMillis,
    networkPlacement = networkPlacement?.takeIf { it.isNotBlank() },
    revenuePrecision = revenuePrecision?.takeIf { it.isNotBlank() },
    waterfall = waterfall?.toGarsavanWaterfallInfo(),
    ruleBidFloor = overrideBidFloor,
)

/**
 * A null mediated network reports -1 for its initialization status and empty strings for its name
 * and version fields.
 */
internal fun MaxNetworkResponseInfo.toGarsavanNetworkResponse(): GarsavanAdNetworkResponse =
    GarsavanAdNetworkResponse(
        adLoadState = adLoadState.toWireString(),
        mediatedNetworkName = mediatedNetwork?.name.orEmpty(),
        mediatedNetworkClassName = mediatedNetwork?.adapterClassName.orEmpty(),
        adapterVersion = mediatedNetwork?.adapterVersion.orEmpty(),
        sdkVersion = mediatedNetwork?.sdkVersion.orEmpty(),
        mediatedNetworkInitializationStatus = mediatedNetwork?.let(::initializationStatusCode)
            ?: INITIALIZATION_STATUS_UNKNOWN,
        isBiddingNetwork = isBidding,
        requestLatencyMillis = latencyMillis,
        errorCode = error?.code,
        errorMessage = error?.message,
    )

internal fun MaxAdWaterfallInfo.toGarsavanWaterfallInfo(): GarsavanAdWaterfallInfo =
    GarsavanAdWaterfallInfo(
        name = name,
        testName = testName,
        requestLatencyMillis = latencyMillis,
        responses = networkResponses.map { it.toGarsavanNetworkResponse() },
    )

/**
 * Any state not listed here, including ones added later, maps to "not_attempted".
 */
private fun MaxNetworkResponseInfo.AdLoadState.toWireString(): String = when (this) {
    MaxNetworkResponseInfo.AdLoadState.AD_LOAD_NOT_ATTEMPTED ->
        "not_attempted"
    MaxNetworkResponseInfo.AdLoadState.AD_LOADED ->
        "loaded"
    MaxNetworkResponseInfo.AdLoadState.FAILED_TO_LOAD ->
        "failed_to_load"
    else ->
        "not_attempted"
}
