/*
 * Implements the public and internal ads API by passing each call on. Interstitial and rewarded
 * loads, readiness checks and shows go to each format's own FullscreenAdLoader. Extra parameters
 * go to the shared FullscreenAdapter, tagged INTER or REWARD, and expiration callbacks are stored
 * on the AppLovin expiration reporter. Mediation start and banner or MREC views use the mediation
 * info given at construction. The class keeps no state of its own; the loaders, adapter and
 * reporters hold it.
 */
package com.garsavan.ads.internal

import android.app.Activity
import android.content.Context
import com.garsavan.ads.GarsavanAdConfig
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdsExpirationCallback
import com.garsavan.ads.GarsavanAdsInternal
import com.garsavan.ads.GarsavanAdsLoadCallback
import com.garsavan.ads.GarsavanAdsShowCallback
import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.ads.GarsavanMediationInfo.GarsavanMediationType
import com.garsavan.ads.internal.adapter.FullscreenAdapter
import com.garsavan.ads.internal.adapter.GarsavanAdView
import com.garsavan.ads.internal.adapter.MediationInitializer
import com.garsavan.ads.internal.adapter.applovin.AppLovinAdReviewReporter
import com.garsavan.ads.internal.adapter.applovin.AppLovinExpirationReporter
import com.garsavan.ads.internal.adapter.applovin.ApplovinAdView
import com.garsavan.ads.internal.adapter.levelplay.LevelPlayAdView
import com.garsavan.ads.internal.service.AdEventTracker
import com.garsavan.ads.internal.service.FullscreenAdLoader
import com.garsavan.ads.mediation.GarsavanApplovinFunctions
import com.garsavan.ads.mediation.GarsavanCmpFlowSettings
import com.garsavan.internal.repository.ConfigRepository
import com.garsavan.internal.repository.EventRepository
import com.garsavan.internal.service.UniqueIdGenerator
import kotlinx.coroutines.CoroutineScope

internal class GarsavanAdsImpl(
    private val context: Context,
    private val applovinFunctions: GarsavanApplovinFunctions,
    private val ioScope: CoroutineScope,
    private val eventRepository: EventRepository,
    private val mediationInitializer: MediationInitializer,
    private val fullscreenAdapter: FullscreenAdapter,
    private val interstitialAdLoader: FullscreenAdLoader,
    private val rewardedAdLoader: FullscreenAdLoader,
    private val uniqueIdGenerator: UniqueIdGenerator,
    private val configRepository: ConfigRepository,
    private val mediationInfo: GarsavanMediationInfo,
    private val appLovinAdReviewReporter: AppLovinAdReviewReporter,
    private val appLovinExpirationReporter: AppLovinExpirationReporter?,
    private val consentSnapshotProvider: () -> ConsentSnapshot,
) : GarsavanAdsInternal {
    /**
     * Returns the injected functions object as it is; this getter does no mediator check.
     */
    override val max: GarsavanApplovinFunctions get() = applovinFunctions

    override fun loadInterstitial(adUnitId: String, config: GarsavanAdConfig?, callback: GarsavanAdsLoadCallback) =
        interstitialAdLoader.load(adUnitId, config, callback)

    /**
     * A null config means the load carries no request-level bid floor.
     */
    override fun loadInterstitial(adUnitId: String, callback: GarsavanAdsLoadCallback) =
        loadInterstitial(adUnitId, null, callback)

    /**
     * Asks only the interstitial loader; the rewarded loader is not consulted.
     */
    override fun isInterstitialReady(adUnitId: String): Boolean = interstitialAdLoader.isReady(adUnitId)

    override fun showInterstitial(
        activity: Activity,
        adUnitId: String,
        placementId: String?,
        customData: String?,
        callback: GarsavanAdsShowCallback,
    ) = interstitialAdLoader.show(activity, adUnitId, placementId, customData, callback)

    /**
     * The INTER tag ties the parameter to the unit's interstitial instances rather than its
     * rewarded ones.
     */
    override fun setInterstitialExtraParameter(adUnitId: String, key: String, value: String?) =
        fullscreenAdapter.setExtraParameter(GarsavanAdFormatType.INTER, adUnitId, key, value)

    override fun setInterstitialLocalExtraParameter(adUnitId: String, key: String, value: Any?) =
        fullscreenAdapter.setLocalExtraParameter(GarsavanAdFormatType.INTER, adUnitId, key, value)

    override fun setInterstitialExpiredAdReloadedCallback(callback: GarsavanAdsExpirationCallback?) {
        // With no expiration reporter the callback is dropped without error; passing null clears
        // one set earlier.
        appLovinExpirationReporter?.interstitialCallback = callback
    }

    override fun loadRewarded(adUnitId: String, config: GarsavanAdConfig?, callback: GarsavanAdsLoadCallback) =
        rewardedAdLoader.load(adUnitId, config, callback)

    /**
     * Same as the interstitial overload: a null config, so no request-level floor.
     */
    override fun loadRewarded(adUnitId: String, callback: GarsavanAdsLoadCallback) =
        loadRewarded(adUnitId, null, callback)

    override fun isRewardedReady(adUnitId: String): Boolean = rewardedAdLoader.isReady(adUnitId)

    override fun showRewarded(
        activity: Activity,
        adUnitId: String,
        placementId: String?,
        customData: String?,
        callback: GarsavanAdsShowCallback,
    ) = rewardedAdLoader.show(activity, adUnitId, placementId, customData, callback)

    override fun setRewardedAdExtraParameter(adUnitId: String, key: String, value: String?) =
        fullscreenAdapter.setExtraParameter(GarsavanAdFormatType.REWARD, adUnitId, key, value)

    override fun setRewardedAdLocalExtraParameter(adUnitId: String, key: String, value: Any?) =
        fullscreenAdapter.setLocalExtraParameter(GarsavanAdFormatType.REWARD, adUnitId, key, value)

    override fun setRewardedExpiredAdReloadedCallback(callback: GarsavanAdsExpirationCallback?) {
        // Uses the same nullable reporter as the interstitial setter, but the rewarded callback is
        // held in a separate field.
        appLovinExpirationReporter?.rewardedCallback = callback
    }

    /**
     * Always starts the mediator named in the constructor's mediationInfo; the caller supplies
     * only the CMP settings and the completion hook.
     */
    override suspend fun initializeMediation(
        cmpFlowSettings: GarsavanCmpFlowSettings?,
        onCmpFlowComplete: ((String?) -> Unit)?,
    ) = mediationInitializer.initialize(mediationInfo, cmpFlowSettings, onCmpFlowComplete)

    /**
     * The context parameter shadows the constructor's context, so the view is built with the
     * caller's context.
     */
    override fun createAdView(context: Context, adUnitId: String, adFormat: GarsavanAdFormatType): GarsavanAdView {
        // Each view gets a fresh tracker labelled with its format and mediator name; the lambda
        // reads the country code from the initializer each time it is invoked, not once here.
        val tracker = AdEventTracker(ioScope, eventRepository, adFormat, mediationInfo.mediationType.mediatorName) {
            mediationInitializer.getCountryCode()
        }
        // The when covers both mediation types without an else, so a new type will not compile
        // until it gets a view here.
        return when (mediationInfo.mediationType) {
            // The load id lambda calls the generator anew on each invocation; only the AppLovin
            // view also receives the review reporter.
            GarsavanMediationType.MAX -> ApplovinAdView(
                context = context,
                adUnitId = adUnitId,
                adFormat = adFormat,
                eventTracker = tracker,
                consentSnapshotProvider = consentSnapshotProvider,
                loadIdProvider = { uniqueIdGenerator() },
                reviewReporter = appLovinAdReviewReporter,
            )
            // The LevelPlay view takes the same tracker, consent and id providers but no review
            // reporter.
            GarsavanMediationType.LevelPlay -> LevelPlayAdView(
                context = context,
                adUnitId = adUnitId,
                adFormat = adFormat,
                eventTracker = tracker,
                consentSnapshotProvider = consentSnapshotProvider,
                loadIdProvider = { uniqueIdGenerator() },
            )
        }
    }
}
