package com.garsavan.ads.internal.model

import com.garsavan.internal.backend.model.FetchStrategyResponse

/**
 * The ad strategy of one strategy fetch: per ad unit the bid floors to load with (highest first).
 * [requestId] is the fetch's id, reported with the ads loaded under it.
 */
internal data class Strategy(
    val requestId: String,
    val floors: Map<String, List<Double>>,
) {
    companion object {
        fun fromResponse(requestId: String, response: FetchStrategyResponse): Strategy = Strategy(
            requestId = requestId,
            floors = response.adUnits.associate { it.adUnitId to it.floors.sortedDescending() },
        )
    }
}
