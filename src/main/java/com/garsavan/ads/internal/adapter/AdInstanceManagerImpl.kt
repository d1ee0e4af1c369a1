/*
 * Holds the fullscreen ad instances in one map keyed by format, ad unit and bid floor, along with
 * per-unit extra and local extra parameters. getOrCreate returns the stored instance. When the
 * mediator allows it, the instance's floors are updated in place; otherwise the instance is
 * destroyed and replaced. create builds the mediator's own ad class. Before each load, load stamps
 * an instance with the current consent and fresh ids. This object's monitor guards the maps, while
 * loads and parameter pushes to instances run outside it.
 */
package com.garsavan.ads.internal.adapter

import android.content.Context
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanMediationInfo.GarsavanMediationType
import com.garsavan.ads.internal.ConsentSnapshot
import com.garsavan.ads.internal.adapter.applovin.AppLovinAdReviewReporter
import com.garsavan.ads.internal.adapter.applovin.AppLovinExpirationReporter
import com.garsavan.ads.internal.adapter.applovin.ApplovinInterstitialAd
import com.garsavan.ads.internal.adapter.levelplay.LevelPlayInterstitialAd
import com.garsavan.ads.internal.adapter.levelplay.LevelPlayRewardedAd
import com.garsavan.ads.internal.adapter.levelplay.addImpressionDataListener
import com.garsavan.ads.internal.adapter.levelplay.removeImpressionDataListener
import com.garsavan.internal.debug.RemoteDebugLog
import com.garsavan.internal.repository.ConfigRepository
import com.garsavan.internal.service.UniqueIdGenerator

internal class AdInstanceManagerImpl(
    private val mediationType: GarsavanMediationType,
    private val context: Context,
    private val uniqueIdGenerator: UniqueIdGenerator,
    /** Receives the country the LevelPlay ads report. */
    private val onCountryReceived: (String) -> Unit,
    private val configRepository: ConfigRepository,
    private val appLovinAdReviewReporter: AppLovinAdReviewReporter,
    private val appLovinExpirationReporter: AppLovinExpirationReporter?,
    private val consentSnapshotProvider: () -> ConsentSnapshot,
    private val remoteDebugLogProvider: () -> RemoteDebugLog,
) : AdInstanceManager {
    /**
     * Each distinct floor is its own entry: floors 2.0 and 2.5 on one interstitial unit are two
     * separate instances.
     */
    private data class Key(val format: GarsavanAdFormatType, val adUnitId: String, val bidFloor: Double)

    private val ads = mutableMapOf<Key, FullscreenAd>()
    /**
     * String extras per format and unit; a null value removes the key, while local extras store
     * null as an entry.
     */
    private val extras = mutableMapOf<Pair<GarsavanAdFormatType, String>, MutableMap<String, String>>()
    private val localExtras = mutableMapOf<Pair<GarsavanAdFormatType, String>, MutableMap<String, Any?>>()

    /**
     * The MAX rewarded redirect below calls this method again; the lock is reentrant, so the
     * nested call does not deadlock.
     */
    @Synchronized
    override fun getOrCreate(
        format: GarsavanAdFormatType,
        adUnitId: String,
        bidFloor: Double,
        overrideBidFloor: Double?,
        isFallback: Boolean,
    ): FullscreenAd {
        // MAX keeps one rewarded ad per ad unit, so that unit loads as its fallback alone.
        if (mediationType == GarsavanMediationType.MAX && format == GarsavanAdFormatType.REWARD && !isFallback) {
            // Example: a MAX rewarded request at floor 3.0 with override 1.5 returns the instance
            // stored at floor 0.0 with no override; the nested call passes isFallback = true, so
            // it does not redirect again.
            return getOrCreate(format, adUnitId, 0.0, null, isFallback = true)
        }
        val key = Key(format, adUnitId, bidFloor)
        ads[key]?.let { ad ->
            // A LevelPlay ad keeps the floor it was built with, so another floor needs a new one.
            if (mediationType == GarsavanMediationType.MAX || ad.overrideBidFloor == overrideBidFloor) {
                // For MAX any floor change is applied in place. For LevelPlay the stored instance
                // is reused only when the override matches; a stored override of null and a
                // requested 1.2 leads to a destroyed and rebuilt instance.
                ad.updateBidFloor(bidFloor, overrideBidFloor)
                return ad
            }
            ad.destroy()
        }
        return create(format, adUnitId, bidFloor, overrideBidFloor, isFallback).also { ads[key] = it }
    }

    private fun create(
        format: GarsavanAdFormatType,
        adUnitId: String,
        bidFloor: Double,
        overrideBidFloor: Double?,
        isFallback: Boolean,
    ): FullscreenAd = when (mediationType) {
        GarsavanMediationType.MAX -> {
            // The high-CPM settings apply to the floor instances; the fallback keeps MAX's defaults.
            val settings = configRepository.getMediationSettings()
            // Both disable flags turn true only for a non-fallback instance whose settings say
            // false explicitly; missing settings or a null field leave both false. The extras are
            // copied with toMap, so later changes reach the instance only through
            // setExtraParameter.
            ApplovinInterstitialAd(
                adUnitId = adUnitId,
                disableAutoRetry = !isFallback && settings?.autoRetryHighCpm == false,
                disableBackToBack = !isFallback && settings?.backToBackHighCpm == false,
                overrideBidFloor = overrideBidFloor,
                overrideBidFloorKey = settings?.overrideBidFloorKey,
                bidFloor = bidFloor,
                isFallback = isFallback,
                context = context,
                reviewReporter = appLovinAdReviewReporter,
                expirationReporter = appLovinExpirationReporter,
                initialExtraParameters = extras[format to adUnitId].orEmpty().toMap(),
                initialLocalExtraParameters = localExtras[format to adUnitId].orEmpty().toMap(),
                adFormatType = format,
            )
        }
        // LevelPlay instances are built without the stored extras, so only parameters set after an
        // instance exists reach it. BANNER or MREC fall to the else branch and throw.
        GarsavanMediationType.LevelPlay -> when (format) {
            GarsavanAdFormatType.INTER -> LevelPlayInterstitialAd(
                context = context,
                adUnitId = adUnitId,
                bidFloor = bidFloor,
                overrideBidFloor = overrideBidFloor,
                isFallback = isFallback,
                onCountryReceived = onCountryReceived,
            )
            GarsavanAdFormatType.REWARD -> LevelPlayRewardedAd(
                context = context,
                adUnitId = adUnitId,
                bidFloor = bidFloor,
                overrideBidFloor = overrideBidFloor,
                isFallback = isFallback,
                onCountryReceived = onCountryReceived,
                addImpressionListener = ::addImpressionDataListener,
                removeImpressionListener = ::removeImpressionDataListener,
            )
            else -> throw IllegalArgumentException("$format is not a fullscreen format")
        }
    }

    /**
     * Returns a copied list, so callers iterate it after the lock is released.
     */
    @Synchronized
    override fun instances(format: GarsavanAdFormatType, adUnitId: String): List<FullscreenAd> =
        ads.filterKeys { it.format == format && it.adUnitId == adUnitId }.values.toList()

    /**
     * Not synchronized: the load suspends until the SDK answers, and this way it does not hold the
     * map lock meanwhile.
     */
    override suspend fun load(ad: FullscreenAd): Boolean {
        // Consent is read just before the request, so the snapshot reported with this load's
        // events matches it.
        ad.consentSnapshot = consentSnapshotProvider()
        val loaded = ad.loadAd(uniqueIdGenerator(), configRepository.getRequestId())
        if (!loaded) {
            // Failures are logged remotely with the unit, floor and error message; the caller
            // still gets false.
            remoteDebugLogProvider().info(TAG, "Load failed: ${ad.adUnitId} at ${ad.bidFloor}: ${ad.loadErrorMsg}")
        }
        return loaded
    }

    override fun setExtraParameter(format: GarsavanAdFormatType, adUnitId: String, key: String, value: String?) {
        // The stored map changes under the lock, and each existing instance is then told outside
        // it; MAX instances created later read the value from the map.
        synchronized(this) {
            val unitExtras = extras.getOrPut(format to adUnitId) { mutableMapOf() }
            if (value == null) unitExtras.remove(key) else unitExtras[key] = value
        }
        instances(format, adUnitId).forEach { it.setExtraParameter(key, value) }
    }

    override fun setLocalExtraParameter(format: GarsavanAdFormatType, adUnitId: String, key: String, value: Any?) {
        synchronized(this) { localExtras.getOrPut(format to adUnitId) { mutableMapOf() }[key] = value }
        instances(format, adUnitId).forEach { it.setLocalExtraParameter(key, value) }
    }

    private companion object {
        const val TAG = "AdInstanceManager"
    }
}
