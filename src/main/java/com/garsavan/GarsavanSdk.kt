package com.garsavan

import android.content.Context
import com.garsavan.ads.GarsavanAds
import com.garsavan.ads.GarsavanAdsInternal
import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.ads.mediation.GarsavanCmpFlowSettings
import com.garsavan.internal.di.DependencyContainer
import com.garsavan.internal.util.AndroidHandler
import com.garsavan.internal.util.GarsavanLogger
import kotlinx.coroutines.launch

/** The Garsavan SDK: [initialize] first, then [analytics], and [ads] when initialized with mediation. */
object GarsavanSdk {
    private const val TAG = "GarsavanSdk"

    /** The ads API; it exists once [initialize] was given mediation info. */
    val ads: GarsavanAds get() = DependencyContainer.garsavanAds

    /** The analytics API; it exists once [initialize] was called. */
    val analytics: GarsavanAnalytics get() = DependencyContainer.analytics

    /** HOLDOUT or TRIAL as the remote config says; null without ads. */
    fun getSmartFloors(): GarsavanSmartFloors? = try {
        val holdout = DependencyContainer.configRepository.isHoldout()
        GarsavanSmartFloors(if (holdout) GarsavanUserGroup.HOLDOUT else GarsavanUserGroup.TRIAL)
    } catch (e: UninitializedPropertyAccessException) {
        null
    }

    /**
     * Starts the SDK. With [mediationInfo] (now, or on a later call after an analytics-only start)
     * it then starts the mediation SDK with [cmpFlowSettings] and loads the remote config, and
     * refreshes the config cache in the background. A later call keeps the first config.
     */
    fun initialize(
        context: Context,
        initConfig: GarsavanInitConfig,
        mediationInfo: GarsavanMediationInfo?,
        callback: GarsavanInitCallback,
        cmpFlowSettings: GarsavanCmpFlowSettings?,
        onCmpFlowComplete: ((String?) -> Unit)?,
        unitySdkVersion: String?,
    ) {
        val handler = AndroidHandler.createHandler()
        GarsavanInitConfig.appContext = context.applicationContext
        val adsBefore = adsOrNull()
        try {
            DependencyContainer.init(context, initConfig, mediationInfo, unitySdkVersion)
        } catch (e: Exception) {
            GarsavanLogger.error(TAG, "Initialization failed", e)
            handler.post { callback.onFailed(e.message ?: e.toString()) }
            return
        }
        // Only a call that built the ads graph starts mediation and the config.
        val newAds = adsOrNull()?.takeIf { it !== adsBefore }
        if (newAds == null) {
            handler.post { callback.onInitialized() }
            return
        }
        DependencyContainer.sdkScope.launch {
            try {
                newAds.initializeMediation(cmpFlowSettings, onCmpFlowComplete)
                val result = DependencyContainer.configRepository.init()
                GarsavanLogger.info(TAG, "Config: ${result.initResponse}")
                launch { DependencyContainer.configRepository.refreshCache() }
                handler.post { callback.onInitialized() }
            } catch (e: Exception) {
                GarsavanLogger.error(TAG, "Ads initialization failed", e)
                handler.post { callback.onFailed(e.message ?: e.toString()) }
            }
        }
    }

    private fun adsOrNull(): GarsavanAdsInternal? = try {
        DependencyContainer.garsavanAds
    } catch (e: UninitializedPropertyAccessException) {
        null
    }
}
