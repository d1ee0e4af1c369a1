/*
 * Fronts an AdInstanceManager for fullscreen ads. load picks the floors, gets the matching
 * instances, hands each one to the continuous loading strategy, loads them in parallel and then
 * returns the best ready ad. getReadyAd reads the same manager, so it also sees instances that
 * earlier loads created for that format and unit.
 */
package com.garsavan.ads.internal.adapter

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.internal.repository.ConfigRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Loads one instance per strategy floor, highest first, plus the fallback without a floor, all at
 * once. The holdout group, and a load with the publisher's own floor, use the fallback alone.
 */
internal class FullscreenAdapterImpl(
    private val scope: CoroutineScope,
    private val configRepository: ConfigRepository,
    private val adInstanceManager: AdInstanceManager,
    private val continuousLoadingStrategy: ContinuousLoadingStrategy,
) : FullscreenAdapter {

    override suspend fun load(format: GarsavanAdFormatType, adUnitId: String, overrideBidFloor: Double?): FullscreenAd {
        val floors = if (configRepository.isHoldout() || overrideBidFloor != null) {
            emptyList()
        } else {
            // If there is no strategy yet, or the strategy has no entry for this unit, the list is
            // empty and only the fallback remains.
            configRepository.getStrategy()?.floors?.get(adUnitId).orEmpty()
        }
        val floorAds = floors.map { adInstanceManager.getOrCreate(format, adUnitId, it, it, isFallback = false) }
        // distinct keeps the first copy of any instance that getOrCreate returned more than once,
        // so no instance is watched or loaded twice.
        val ads = (floorAds + adInstanceManager.getOrCreate(format, adUnitId, 0.0, overrideBidFloor, isFallback = true)).distinct()
        ads.forEach(continuousLoadingStrategy::watch)
        // coroutineScope waits for every load to finish; if one load throws, the others are
        // cancelled and awaitAll rethrows the exception.
        coroutineScope { ads.map { async { adInstanceManager.load(it) } }.awaitAll() }
        // When nothing is ready, the last entry is returned still not ready, and
        // FullscreenAdLoader reads its load error.
        return getReadyAd(format, adUnitId) ?: ads.last()
    }

    /**
     * Unknown revenue counts as 0.0. For example, ready ads with revenue null and 0.002 yield the
     * 0.002 one. With no ready ad the result is null.
     */
    override fun getReadyAd(format: GarsavanAdFormatType, adUnitId: String): FullscreenAd? =
        adInstanceManager.instances(format, adUnitId).filter { it.isReady }.maxByOrNull { it.revenue ?: 0.0 }

    override fun setExtraParameter(format: GarsavanAdFormatType, adUnitId: String, key: String, value: String?) =
        adInstanceManager.setExtraParameter(format, adUnitId, key, value)

    override fun setLocalExtraParameter(format: GarsavanAdFormatType, adUnitId: String, key: String, value: Any?) =
        adInstanceManager.setLocalExtraParameter(format, adUnitId, key, value)
}
