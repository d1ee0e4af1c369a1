/*
 * Gives each watched ad one collector, which reloads it when its invalidation count rises while
 * the device is online; a loss while offline waits for the next invalidation.
 */
package com.garsavan.ads.internal.adapter

import com.garsavan.internal.network.ConnectivityMonitor
import com.garsavan.internal.repository.ConfigRepository
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

/** Reloads an ad instance each time its loaded ad is lost, while the device is online. */
internal class ContinuousLoadingStrategy(
    private val adsScope: CoroutineScope,
    private val adInstanceManager: AdInstanceManager,
    private val configRepository: ConfigRepository,
    private val connectivityMonitor: ConnectivityMonitor,
) {
    private val watched = ConcurrentHashMap.newKeySet<FullscreenAd>()

    fun watch(ad: FullscreenAd) {
        // A second watch of the same ad returns here, so the ad never gets two collectors.
        if (!watched.add(ad)) return
        adsScope.launch {
            // drop(1) skips the current value a StateFlow emits on collect, so only later
            // increments reload.
            ad.invalidationCount.drop(1).collect {
                if (connectivityMonitor.isOnline) adInstanceManager.load(ad)
            }
        }
    }
}
