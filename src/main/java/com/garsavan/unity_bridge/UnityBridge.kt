package com.garsavan.unity_bridge

import android.app.Activity

import com.applovin.sdk.AppLovinSdkConfiguration
import com.garsavan.GarsavanInitCallback
import com.garsavan.GarsavanInitConfig
import com.garsavan.GarsavanSdk
import com.garsavan.ads.CallbackDelivery
import com.garsavan.ads.GarsavanAdConfig
import com.garsavan.ads.GarsavanAds
import com.garsavan.ads.GarsavanAdsAdViewCallback
import com.garsavan.ads.GarsavanAdsExpirationCallback
import com.garsavan.ads.GarsavanAdsLoadCallback
import com.garsavan.ads.GarsavanAdsShowCallback
import com.garsavan.ads.GarsavanAdsShowCmpCallback
import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.ads.mediation.GarsavanApplovinFunctions
import com.garsavan.ads.mediation.GarsavanCmpFlowSettings
import com.garsavan.internal.di.DependencyContainer
import com.garsavan.internal.util.GarsavanLogger
import com.garsavan.unity_bridge.internal.UnityBanners
import com.unity3d.player.UnityPlayer

import java.io.UnsupportedEncodingException

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 *  UnityBridge acts as a single entry point for Unity to call into the Garsavan SDK, managing all SDK interactions
 *  and delegating specialized tasks (e.g., banners and MRECs) to helper classes.
 *  All methods are thread-safe where applicable.
 */
object UnityBridge {

    private const val TAG = "UnityBridge"

    /**
     * Returns the version of the native Android SDK.
     */
    @JvmStatic
    fun getNativeSdkVersion(): String = "2.5.4"

    // region Banner & AdView Management

    /**
     * [UnityBanners] instance for banners.
     */
    private val bannerManager: UnityBanners by lazy {
        // The lazy delegate reads the activity only once, on the first banner call, and keeps it
        // for the life of this object. A later change to UnityPlayer.currentActivity is not seen
        // by this manager.
        UnityBanners(activity, isMrec = false)
    }

    /**
     * Separate [UnityBanners] instance for MRECs.
     */
    private val mrecManager: UnityBanners by lazy {
        // The MREC manager is built lazily in the same way. It captures whatever activity is
        // current on the first MREC call, which may differ from the one the banner manager holds.
        UnityBanners(activity, isMrec = true)
    }

    /**
     * Creates a banner at specified coordinates.
     *
     * @param adUnitId The ad unit ID.
     * @param xCoordinate The x-coordinate.
     * @param yCoordinate The y-coordinate.
     * @param callback Callback for ad view events.
     */
    @JvmStatic
    @Synchronized
    fun createBannerWithCoords(
        adUnitId: String,
        xCoordinate: Double,
        yCoordinate: Double,
        callback: GarsavanAdsAdViewCallback,
    ) {
        bannerManager.createAdView(
            adUnitId = adUnitId,
            x = xCoordinate,
            y = yCoordinate,
            callback = callback,
        )
    }

    /**
     * Creates a banner at predefined positions.
     *
     * @param adUnitId The ad unit ID.
     * @param position The predefined position (e.g., "TOP_LEFT").
     * @param callback Callback for ad view events.
     */
    @JvmStatic
    @Synchronized
    fun createBannerWithPosition(
        adUnitId: String,
        position: String,
        callback: GarsavanAdsAdViewCallback,
    ) {
        val positionEnum = UnityBanners.AdViewPosition.fromString(position)
        bannerManager.createAdView(
            adUnitId = adUnitId,
            position = positionEnum,
            callback = callback,
        )
    }

    /**
     * Creates an MREC at specified coordinates.
     *
     * @param adUnitId The ad unit ID.
     * @param xCoordinate The x-coordinate.
     * @param yCoordinate The y-coordinate.
     * @param callback Callback for ad view events.
     */
    @JvmStatic
    @Synchronized
    fun createMrecWithCoords(
        adUnitId: String,
        xCoordinate: Double,
        yCoordinate: Double,
        callback: GarsavanAdsAdViewCallback,
    ) {
        mrecManager.createAdView(
            adUnitId = adUnitId,
            x = xCoordinate,
            y = yCoordinate,
            callback = callback,
        )
    }

    /**
     * Creates an MREC at predefined positions.
     *
     * @param adUnitId The ad unit ID.
     * @param position The predefined position (e.g., "CENTER").
     * @param callback Callback for ad view events.
     */
    @JvmStatic
    @Synchronized
    fun createMrecWithPosition(
        adUnitId: String,
        position: String,
        callback: GarsavanAdsAdViewCallback,
    ) {
        val positionEnum = UnityBanners.AdViewPosition.fromString(position)
        mrecManager.createAdView(
            adUnitId = adUnitId,
            position = positionEnum,
            callback = callback,
        )
    }

    /**
     * Destroys a banner.
     *
     * @param adUnitId The ad unit ID of the banner to destroy.
     */
    @JvmStatic
    @Synchronized
    fun destroyBanner(adUnitId: String) {
        bannerManager.destroy(adUnitId)
    }

    /**
     * Destroys an MREC.
     *
     * @param adUnitId The ad unit ID of the MREC to destroy.
     */
    @JvmStatic
    @Synchronized
    fun destroyMrec(adUnitId: String) {
        mrecManager.destroy(adUnitId)
    }

    /**
     * Gives the adaptive banner height depending on the [widthDp].
     *
     * @param widthDp The width of the ad in DP units.
     * @return The adaptive banner height.
     */
    @JvmStatic
    @Synchronized
    fun getAdaptiveBannerHeight(widthDp: Double): Double {
        return bannerManager.getAdaptiveBannerHeight(widthDp)
    }

    /**
     * Gets the layout parameters for a banner.
     *
     * @param adUnitId The ad unit ID of the banner.
     * @return JSON string describing the banner layout.
     */
    @JvmStatic
    @Synchronized
    @Throws(JSONException::class)
    fun getBannerLayout(adUnitId: String): String {
        return bannerManager.getAdViewLayout(adUnitId)
    }

    /**
     * Gets the layout parameters for an MREC.
     *
     * @param adUnitId The ad unit ID of the MREC.
     * @return JSON string describing the MREC layout.
     */
    @JvmStatic
    @Synchronized
    @Throws(JSONException::class)
    fun getMrecLayout(adUnitId: String): String {
        return mrecManager.getAdViewLayout(adUnitId)
    }

    /**
     * Get the ISO 3166-1 two-letter country code of the user's device.
     *
     * @return the country code of the user's device, in ISO 3166-1 format.
     */
    @JvmStatic
    @Synchronized
    fun getCountryCode(): String {
        return GarsavanSdk.ads.max.countryCode
    }

    /**
     * Whether the MAX SDK is muted.
     *
     * @return true if the MAX SDK is muted.
     */
    @JvmStatic
    @Synchronized
    fun isMuted(): Boolean {
        return GarsavanSdk.ads.max.isMuted
    }

    /**
     * Sets an extra parameter for the SDK configuration.
     *
     * @param key The parameter key.
     * @param value The parameter value.
     */
    @JvmStatic
    @Synchronized
    fun setExtraParameter(key: String, value: String?) {
        GarsavanSdk.ads.max.setExtraParameter(key, value)
    }

    /**
     * Shows the Mediation Debugger.
     */
    @JvmStatic
    @Synchronized
    fun showMediationDebugger() {
        GarsavanSdk.ads.max.showMediationDebugger()
    }

    /**
     * Shows a banner.
     *
     * @param adUnitId The ad unit ID of the banner to show.
     */
    @JvmStatic
    @Synchronized
    fun showBanner(adUnitId: String) {
        bannerManager.show(adUnitId)
    }

    /**
     * Hides a banner.
     *
     * @param adUnitId The ad unit ID of the banner to hide.
     */
    @JvmStatic
    @Synchronized
    fun hideBanner(adUnitId: String) {
        bannerManager.hide(adUnitId)
    }

    /**
     * Shows an MREC.
     *
     * @param adUnitId The ad unit ID of the MREC to show.
     */
    @JvmStatic
    @Synchronized
    fun showMrec(adUnitId: String) {
        mrecManager.show(adUnitId)
    }

    /**
     * Hides an MREC.
     *
     * @param adUnitId The ad unit ID of the MREC to hide.
     */
    @JvmStatic
    @Synchronized
    fun hideMrec(adUnitId: String) {
        mrecManager.hide(adUnitId)
    }

    /**
     * Loads a banner.
     *
     * @param adUnitId The ad unit ID of the banner to load.
     */
    @JvmStatic
    @Synchronized
    fun loadBanner(adUnitId: String) {
        bannerManager.load(adUnitId)
    }

    /**
     * Loads an MREC.
     *
     * @param adUnitId The ad unit ID of the MREC to load.
     */
    @JvmStatic
    @Synchronized
    fun loadMrec(adUnitId: String) {
        mrecManager.load(adUnitId)
    }

    /**
     * Updates an MREC's position using predefined values.
     *
     * @param adUnitId The ad unit ID of the MREC.
     * @param position The new predefined position.
     */
    @JvmStatic
    @Synchronized
    fun updateMrecPosition(adUnitId: String, position: String) {
        mrecManager.updateAdPosition(adUnitId, position)
    }

    /**
     * Updates an MREC's position using coordinates.
     *
     * @param adUnitId The ad unit ID of the MREC.
     * @param xCoordinate The new x-coordinate.
     * @param yCoordinate The new y-coordinate.
     */
    @JvmStatic
    @Synchronized
    fun updateMrecPositionCoordinates(adUnitId: String, xCoordinate: Double, yCoordinate: Double) {
        mrecManager.updateAdPosition(adUnitId, xCoordinate, yCoordinate)
    }

    /**
     * Updates a banner's position using predefined values.
     *
     * @param adUnitId The ad unit ID of the banner.
     * @param position The new predefined position.
     */
    @JvmStatic
    @Synchronized
    fun updateBannerPosition(adUnitId: String, position: String) {
        bannerManager.updateAdPosition(adUnitId, position)
    }

    /**
     * Updates a banner's position using coordinates.
     *
     * @param adUnitId The ad unit ID of the banner.
     * @param xCoordinate The new x-coordinate.
     * @param yCoordinate The new y-coordinate.
     */
    @JvmStatic
    @Synchronized
    fun updateBannerPositionCoordinates(adUnitId: String, xCoordinate: Double, yCoordinate: Double) {
        bannerManager.updateAdPosition(adUnitId, xCoordinate, yCoordinate)
    }

    /**
     * Sets the width of a banner.
     *
     * @param adUnitId The ad unit ID of the banner.
     * @param widthDp The new width in DP units.
     */
    @JvmStatic
    @Synchronized
    fun setBannerWidth(adUnitId: String, widthDp: Float) {
        bannerManager.setWidth(adUnitId, widthDp)
    }

    /**
     * Sets the placement identifier for a banner.
     *
     * @param adUnitId The ad unit ID of the banner.
     * @param placement The analytics placement tag.
     */
    @JvmStatic
    @Synchronized
    fun setBannerPlacement(adUnitId: String, placement: String?) {
        bannerManager.setPlacement(adUnitId, placement)
    }

    /**
     * Sets the auxiliary custom data string for a banner.
     *
     * @param adUnitId The ad unit ID of the banner.
     * @param value The custom data string.
     */
    @JvmStatic
    @Synchronized
    fun setBannerCustomData(adUnitId: String, value: String?) {
        bannerManager.setCustomData(adUnitId, value)
    }

    /**
     * Sets the local extra parameter for a banner.
     *
     * @param adUnitId The ad unit ID of the banner.
     * @param key The parameter key.
     * @param value The parameter value.
     */
    @JvmStatic
    @Synchronized
    fun setBannerLocalExtraParameter(adUnitId: String, key: String, value: Any?) {
        // A string value from Unity is decoded as JSON before being stored, so a number, boolean,
        // object or array arrives as its typed value.
        val parsed = parseJsonIfString(value)
        bannerManager.setLocalExtraParameterForKey(adUnitId, key, parsed)
    }

    /**
     * Sets the extra parameter for a banner.
     *
     * @param adUnitId The ad unit ID of the banner.
     * @param key The parameter key.
     * @param value The optional parameter value.
     */
    @JvmStatic
    @Synchronized
    fun setBannerExtraParameter(adUnitId: String, key: String, value: String?) {
        bannerManager.setExtraParameterForKey(adUnitId, key, value)
    }

    /**
     * Sets the background color for a banner.
     *
     * @param adUnitId The ad unit ID of the banner.
     * @param hexColorCode The hex color code to set as the background color of a banner (e.g. "#RRGGBB", or "#RRGGBBAA").
     */
    @JvmStatic
    @Synchronized
    fun setBannerBackgroundColor(adUnitId: String, hexColorCode: String) {
        bannerManager.setBackgroundColor(adUnitId, hexColorCode)
    }

    /**
     * Sets the placement identifier for an MREC.
     *
     * @param adUnitId The ad unit ID of the MREC.
     * @param placement The analytics placement tag.
     */
    @JvmStatic
    @Synchronized
    fun setMrecPlacement(adUnitId: String, placement: String?) {
        mrecManager.setPlacement(adUnitId, placement)
    }

    /**
     * Sets the auxiliary custom data string for an MREC.
     *
     * @param adUnitId The ad unit ID of the MREC.
     * @param value The custom data string.
     */
    @JvmStatic
    @Synchronized
    fun setMrecCustomData(adUnitId: String, value: String?) {
        mrecManager.setCustomData(adUnitId, value)
    }

    /**
     * Sets the local extra parameter for an MREC.
     *
     * @param adUnitId The ad unit ID of the MREC.
     * @param key The parameter key.
     * @param value The parameter value.
     */
    @JvmStatic
    @Synchronized
    fun setMrecLocalExtraParameter(adUnitId: String, key: String, value: Any?) {
        val parsed = parseJsonIfString(value)
        mrecManager.setLocalExtraParameterForKey(adUnitId, key, parsed)
    }

    /**
     * Sets the extra parameter for an MREC.
     *
     * @param adUnitId The ad unit ID of the MREC.
     * @param key The parameter key.
     * @param value The optional parameter value.
     */
    @JvmStatic
    @Synchronized
    fun setMrecExtraParameter(adUnitId: String, key: String, value: String?) {
        mrecManager.setExtraParameterForKey(adUnitId, key, value)
    }

    /**
     * Starts auto-refresh for a banner.
     *
     * @param adUnitId The ad unit ID of the banner.
     */
    @JvmStatic
    @Synchronized
    fun startBannerAutoRefresh(adUnitId: String) {
        bannerManager.startAutoRefresh(adUnitId)
    }

    /**
     * Stops auto-refresh for a banner.
     *
     * @param adUnitId The ad unit ID of the banner.
     */
    @JvmStatic
    @Synchronized
    fun stopBannerAutoRefresh(adUnitId: String) {
        bannerManager.stopAutoRefresh(adUnitId)
    }

    /**
     * Starts auto-refresh for an MREC.
     *
     * @param adUnitId The ad unit ID of the MREC.
     */
    @JvmStatic
    @Synchronized
    fun startMrecAutoRefresh(adUnitId: String) {
        mrecManager.startAutoRefresh(adUnitId)
    }

    /**
     * Stops auto-refresh for an MREC.
     *
     * @param adUnitId The ad unit ID of the MREC.
     */
    @JvmStatic
    @Synchronized
    fun stopMrecAutoRefresh(adUnitId: String) {
        mrecManager.stopAutoRefresh(adUnitId)
    }

    // endregion

    /**
     * Initializes the Garsavan SDK.
     *
     * @param initConfigJson JSON wrapper matching the public SDK initialize config object (`appId`, `apiKey`, optional `userId`, optional `parameters`).
     * @param mediationInfoJson Optional JSON representation of the mediation details. When null, no mediation info is passed and the SDK is initialized for analytics only.
     * @param callback Callback for the initialization result.
     * @param cmpFlowSettingsJson Optional JSON representation of [GarsavanCmpFlowSettings]. When null or empty no CMP flow settings are passed.
     * @param unitySdkVersion Unity wrapper version string. Optional: when null or blank it is treated as absent.
     */
    @JvmStatic
    @Synchronized
    @Throws(UnsupportedEncodingException::class)
    fun initializeWithUnitySdkVersion(
        initConfigJson: String,
        mediationInfoJson: String?,
        callback: GarsavanInitCallback,
        cmpFlowSettingsJson: String?,
        onCmpFlowComplete: GarsavanAdsShowCmpCallback?,
        unitySdkVersion: String?,
    ) {
        // All three payloads are parsed before any side effect. parseInitConfig and
        // parseMediationInfo throw on bad input, so a bad config aborts before the activity
        // provider is set or the SDK is initialized. CMP settings never throw here; on failure
        // they become null.
        val cmpFlowSettings = parseCmpFlowSettings(cmpFlowSettingsJson)
        val initConfig = parseInitConfig(initConfigJson)
        // A null or empty mediation string, or one missing "mediationType" or "key", yields null.
        // That starts the SDK in analytics-only mode without any error.
        val mediationInfo = mediationInfoJson?.let { parseMediationInfo(it) }
        // Blank versions are treated as absent.
        val forwardedVersion = unitySdkVersion?.takeIf { it.isNotBlank() }

        // Only appId is logged; apiKey and userId stay out of the log line.
        GarsavanLogger.info(
            TAG,
            "initializeWithUnitySdkVersion: ${initConfig.appId} " +
                "(analytics-only: ${mediationInfo == null}, cmp=${cmpFlowSettings != null}, " +
                "unity=${forwardedVersion ?: "n/a"})",
        )

        // The lambda reads the activity getter each time it is called. The provider therefore
        // follows the current Unity activity, not the one present at initialization.
        DependencyContainer.currentActivityProvider = { activity }

        // The SDK receives the application context, while the activity is supplied only through
        // the provider above. The Unity CMP callback is wrapped in a Kotlin function that forwards
        // the error message unchanged.
        GarsavanSdk.initialize(
            context = activity.applicationContext,
            initConfig = initConfig,
            mediationInfo = mediationInfo,
            callback = callback,
            cmpFlowSettings = cmpFlowSettings,
            onCmpFlowComplete = onCmpFlowComplete?.let { unityCallback ->
                { errorMessage -> unityCallback.onComplete(errorMessage) }
            },
            unitySdkVersion = forwardedVersion,
        )
    }

    /**
     * This call does not take the bridge lock, so it can run alongside synchronized calls. The
     * activity is read from Unity at the moment of the call.
     */
    @JvmStatic
    fun showInterstitial(adUnitId: String, placementId: String?, customData: String?, callback: GarsavanAdsShowCallback) {
        GarsavanSdk.ads.showInterstitial(activity, adUnitId, placementId, customData, callback)
    }

    /**
     * The current activity is read at call time and passed along with the flag. The call does not
     * take the bridge lock.
     */
    @JvmStatic
    fun setDoNotSell(isDoNotSell: Boolean) {
        GarsavanAds.privacySettings.setDoNotSell(isDoNotSell, activity)
    }

    @JvmStatic
    fun setHasUserConsent(isConsent: Boolean) {
        GarsavanAds.privacySettings.setHasUserConsent(isConsent, activity)
    }

    @JvmStatic
    fun showRewarded(adUnitId: String, placementId: String?, customData: String?, callback: GarsavanAdsShowCallback) {
        GarsavanSdk.ads.showRewarded(activity, adUnitId, placementId, customData, callback)
    }

    /**
     * Sets the Interstitial extra parameter for a certain [key] and [value]
     *
     * @param key   A key for extra parameter
     * @param value A value for extra parameter
     */
    @JvmStatic
    @Synchronized
    fun setInterstitialExtraParameter(
        adUnitId: String,
        key: String,
        value: String?
    ) {
        GarsavanSdk.ads.setInterstitialExtraParameter(adUnitId, key, value)
    }

    /**
     * Sets the Interstitial local extra parameter for a certain [key] and [value]
     *
     * @param key   A key for local extra parameter
     * @param value A value for local extra parameter
     */
    @JvmStatic
    @Synchronized
    fun setInterstitialLocalExtraParameter(
        adUnitId: String,
        key: String,
        value: Any?,
    ) {
        // Unlike the banner and MREC setters, the value is passed on as given, without
        // parseJsonIfString.
        GarsavanSdk.ads.setInterstitialLocalExtraParameter(adUnitId, key, value)
    }

    /**
     * Sets the RewardedAd extra parameter for a certain [key] and [value]
     *
     * @param key   A key for extra parameter
     * @param value A value for extra parameter
     */
    @JvmStatic
    @Synchronized
    fun setRewardedAdExtraParameter(
        adUnitId: String,
        key: String,
        value: String?
    ) {
        GarsavanSdk.ads.setRewardedAdExtraParameter(adUnitId, key, value)
    }

    /**
     * Sets the RewardedAd local extra parameter for a certain [key] and [value]
     *
     * @param key   A key for local extra parameter
     * @param value A value for local extra parameter
     */
    @JvmStatic
    @Synchronized
    fun setRewardedAdLocalExtraParameter(
        adUnitId: String,
        key: String,
        value: Any?
    ) {
        // The value is passed as given here too; strings are not decoded as JSON.
        GarsavanSdk.ads.setRewardedAdLocalExtraParameter(adUnitId, key, value)
    }

    /**
     * Sets the Rewarded reload expired ad callback
     *
     * @param callback The expired ad callback
     */
    @JvmStatic
    @Synchronized
    fun setRewardedExpiredAdReloadedCallback(callback: GarsavanAdsExpirationCallback?) {
        GarsavanSdk.ads.setRewardedExpiredAdReloadedCallback(callback)
    }

    /**
     * Sets the Interstitial reload expired ad callback
     *
     * @param callback The expired ad callback
     */
    @JvmStatic
    @Synchronized
    fun setInterstitialExpiredAdReloadedCallback(callback: GarsavanAdsExpirationCallback?) {
        GarsavanSdk.ads.setInterstitialExpiredAdReloadedCallback(callback)
    }

    /**
     * Loads Interstitial for the [adUnitId] with an optional bid [overrideBidFloor] and [callback]
     *
     * @param adUnitId         AdUnitId of the Interstitial.
     * @param overrideBidFloor Optional override bid floor of the Interstitial to be used for the [adUnitId]. Pass a negative value if not applicable.
     * @param callback         Callbacks of the Interstitial load request results.
     */
    @JvmStatic
    @Synchronized
    fun loadInterstitial(
        adUnitId: String,
        overrideBidFloor: Double,
        callback: GarsavanAdsLoadCallback,
    ) {
        // Zero counts as an override, and only negative values mean none. For example -1.0 gives a
        // null config, 0.0 sets a floor of 0.0, and NaN fails the comparison so it also gives
        // null.
        val config = if (overrideBidFloor >= 0) {
            GarsavanAdConfig.Builder()
                .setOverrideBidFloor(overrideBidFloor)
                .build()
        } else {
            null
        }
        GarsavanSdk.ads.loadInterstitial(adUnitId, config, callback)
    }

    /**
     * This overload passes no ad config at all, instead of going through the negative-floor check
     * above.
     */
    @JvmStatic
    @Synchronized
    fun loadInterstitial(adUnitId: String, callback: GarsavanAdsLoadCallback) {
        GarsavanSdk.ads.loadInterstitial(adUnitId, callback)
    }

    /**
     * This call does not take the bridge lock, so a readiness check never waits on a synchronized
     * call in progress.
     */
    @JvmStatic
    fun isInterstitialReady(adUnitId: String): Boolean {
        return GarsavanSdk.ads.isInterstitialReady(adUnitId)
    }

    /**
     * Loads Rewarded for the [adUnitId] with an optional bid [overrideBidFloor] and [callback]
     *
     * @param adUnitId         AdUnitId of the Rewarded.
     * @param overrideBidFloor Optional override bid floor of the Rewarded to be used for the [adUnitId]. Pass a negative value if not applicable.
     * @param callback         Callbacks of the Rewarded load request results.
     */
    @JvmStatic
    @Synchronized
    fun loadRewarded(
        adUnitId: String,
        overrideBidFloor: Double,
        callback: GarsavanAdsLoadCallback,
    ) {
        // Same rule as loadInterstitial: a floor of 0 or more builds a config, and a negative
        // value or NaN passes null.
        val config = if (overrideBidFloor >= 0) {
            GarsavanAdConfig.Builder()
                .setOverrideBidFloor(overrideBidFloor)
                .build()
        } else {
            null
        }
        GarsavanSdk.ads.loadRewarded(adUnitId, config, callback)
    }

    @JvmStatic
    @Synchronized
    fun loadRewarded(adUnitId: String, callback: GarsavanAdsLoadCallback) {
        GarsavanSdk.ads.loadRewarded(adUnitId, callback)
    }

    /**
     * Like isInterstitialReady, this call runs without the bridge lock.
     */
    @JvmStatic
    fun isRewardedReady(adUnitId: String): Boolean {
        return GarsavanSdk.ads.isRewardedReady(adUnitId)
    }

    /**
     * Gets the IAB TCF v2.0 consent status for the specified purpose ID.
     *
     * @param purposeId The purpose ID to get the consent status for.
     * @return [1] if the user has given this purpose consent, [0] otherwise. [-1] if this information is not available.
     */
    @JvmStatic
    @Synchronized
    fun getPurposeConsentStatus(purposeId: Int): Int {
        // A null answer from the mediation layer becomes -1, meaning the information is not
        // available.
        return GarsavanSdk.ads.max.getPurposeConsentStatus(purposeId).toTriState()
    }

    /**
     * Gets the IAB TCF v2.0 consent status for the specified vendor ID.
     *
     * @param vendorId The vendor ID to get the consent status for.
     * @return [1] if the user has given this vendor consent, [0] otherwise [-1] if this information is not available.
     */
    @JvmStatic
    @Synchronized
    fun getTcfVendorConsentStatus(vendorId: Int): Int {
        return GarsavanSdk.ads.max.getTcfVendorConsentStatus(vendorId).toTriState()
    }

    /**
     * Gets the IAB TCF v2.0 opt-in status for the specified special feature ID.
     *
     * @param specialFeatureId The special feature ID to get the opt-in status for.
     * @return [1] if the user has given this special feature opt-in status, [0] otherwise. [-1] if this information is not available.
     */
    @JvmStatic
    @Synchronized
    fun getSpecialFeatureOptInStatus(specialFeatureId: Int): Int {
        return GarsavanSdk.ads.max.getSpecialFeatureOptInStatus(specialFeatureId).toTriState()
    }

    /**
     * Gets the additional consent status for the specified ATP ID.
     *
     * @param atpId The ATP ID to get the consent status for.
     * @return [1] if the user has given this ATP consent, [0] if the user has not given, [-1] otherwise if this information is not available.
     */
    @JvmStatic
    @Synchronized
    fun getAdditionalConsentStatus(atpId: Int): Int {
        return GarsavanSdk.ads.max.getAdditionalConsentStatus(atpId).toTriState()
    }

    /**
     * Whether a supported CMP is available to the MAX SDK.
     *
     * @return `true` if a supported CMP is available.
     */
    @JvmStatic
    @Synchronized
    fun hasSupportedCmp(): Boolean {
        return GarsavanSdk.ads.max.hasSupportedCmp()
    }

    @JvmStatic
    fun setLogEnabled(enabled: Boolean) {
        GarsavanLogger.setEnableLogs(enabled)
    }

    /**
     * Logs an install event to record when the app is first installed.
     *
     * @param customPayloadJson Optional JSON string for additional custom data.
     */
    @JvmStatic
    @Synchronized
    fun logInstallEvent(customPayloadJson: String?) {
        GarsavanSdk.analytics.logInstallEvent(customPayloadJson)
    }

    /**
     * Logs a session start event to track when a new session begins.
     *
     * @param customPayloadJson Optional JSON string for additional custom data.
     */
    @JvmStatic
    @Synchronized
    fun logSessionStartEvent(customPayloadJson: String?) {
        GarsavanSdk.analytics.logSessionStartEvent(customPayloadJson)
    }

    /**
     * Logs an impression event, typically tied to ad revenue.
     *
     * @param value Ad revenue value.
     * @param type Ad format (e.g., "interstitial", "rewarded", "banner").
     * @param mediator Adapter-specific identifier for the ad network.
     * @param source Ad network name (e.g., "admob", "applovin").
     * @param placement Optional placement identifier.
     * @param customPayloadJson Optional JSON string for additional custom data.
     */
    @JvmStatic
    @Synchronized
    fun logImpressionEvent(
        value: Double,
        type: String,
        mediator: String,
        source: String,
        placement: String?,
        customPayloadJson: String?
    ) {
        GarsavanSdk.analytics.logImpressionEvent(
            value,
            type,
            mediator,
            source,
            placement,
            customPayloadJson
        )
    }

    /**
     * Updates the user state with full attributes, replacing existing data.
     *
     * @param userStateAttributesJson JSON string with user state data.
     */
    @JvmStatic
    @Synchronized
    fun logFullStateUpdateEvent(userStateAttributesJson: String) {
        GarsavanSdk.analytics.logFullStateUpdateEvent(userStateAttributesJson)
    }

    /**
     * Updates the user state with partial attributes.
     *
     * @param userStateAttributesJson JSON string with user state data.
     */
    @JvmStatic
    @Synchronized
    fun logPartialStateUpdateEvent(userStateAttributesJson: String) {
        GarsavanSdk.analytics.logPartialStateUpdateEvent(userStateAttributesJson)
    }

    /**
     * Logs a custom event with a specified type and payload.
     *
     * @param eventType Type of the custom event.
     * @param customPayloadJson Optional JSON string for additional custom data.
     */
    @JvmStatic
    @Synchronized
    fun logCustomEvent(eventType: String, customPayloadJson: String?) {
        GarsavanSdk.analytics.logCustomEvent(eventType, customPayloadJson)
    }

    /**
     * Logs a purchase event.
     *
     * @param productId Product ID.
     * @param currencyCode Currency code (e.g., "USD").
     * @param totalAmount Purchase amount.
     * @param status Purchase status.
     * @param errorCode If purchase failed, original error code.
     * @param referenceId Optional reference identifier.
     * @param customPayloadJson Optional JSON string for additional custom data.
     */
    @JvmStatic
    @Synchronized
    fun logPurchaseEvent(
        productId: String,
        currencyCode: String,
        totalAmount: Double,
        status: String,
        errorCode: String?,
        referenceId: String?,
        customPayloadJson: String?
    ) {
        GarsavanSdk.analytics.logPurchaseEvent(
            productId,
            currencyCode,
            totalAmount,
            status,
            errorCode,
            referenceId,
            customPayloadJson
        )
    }

    /**
     * Sets the listener to receive ad review creative IDs.
     *
     * @param listener The [UnityAdReviewListener] or null to clear.
     */
    @JvmStatic
    @Synchronized
    fun setAdReviewCreativeIdListener(listener: UnityAdReviewListener?) {
        // Null is forwarded as null to clear the listener. Otherwise the Unity listener is wrapped
        // in a lambda that forwards the creative ID and ad unchanged.
        if (listener == null) {
            GarsavanSdk.ads.max.setAdReviewCreativeIdListener(null)
        } else {
            GarsavanSdk.ads.max.setAdReviewCreativeIdListener { creativeId, ad ->
                listener.onCreativeIdGenerated(creativeId, ad)
            }
        }
    }

    /**
     * Returns the consent dialog state.
     *
     * @return the consent dialog state.
     */
    @JvmStatic
    @Synchronized
    fun getConsentDialogState(): AppLovinSdkConfiguration.ConsentDialogState {
        return GarsavanSdk.ads.max.consentDialogState
    }

    /**
     * Whether the device is considered a tablet.
     */
    @JvmStatic
    @Synchronized
    fun isTablet(): Boolean {
        return GarsavanSdk.ads.max.isTablet
    }

    /**
     * Whether SDK has been successfully initialized.
     *
     * @return `true` if the SDK has been successfully initialized, `false` otherwise.
     */
    @JvmStatic
    @Synchronized
    fun isSuccessfullyInitialized(): Boolean {
        return GarsavanSdk.ads.max.isSuccessfullyInitialized
    }

    /**
     * Sets whether or not the MAX SDK should be muted.
     */
    @JvmStatic
    @Synchronized
    fun setMuted(value: Boolean) {
        GarsavanSdk.ads.max.isMuted = value
    }

    /**
     * Sets the callback-delivery mode for revenue-bearing ad callbacks. `mode` is a
     * [CallbackDelivery] enum name. Unknown values are logged and ignored.
     */
    @JvmStatic
    fun setRevenueCallbackDelivery(mode: String) {
        // The match is exact and case-sensitive against the enum constant names. Lowercase or
        // empty input is only warned about, and the current delivery mode stays unchanged.
        val callbackDelivery = CallbackDelivery.entries.firstOrNull { it.name == mode }
        if (callbackDelivery == null) {
            GarsavanLogger.warn(TAG, "Unknown revenue callback delivery mode: $mode")
            return
        }
        GarsavanAds.setRevenueCallbackDelivery(callbackDelivery)
    }

    /**
     * Shows the CMP Alert Flow.
     */
    @JvmStatic
    @Synchronized
    fun showCmpForExistingUser() {
        GarsavanSdk.ads.max.showCmpForExistingUser()
    }

    /**
     * Shows the CMP Alert Flow with a completion callback.
     *
     * @param callback callback that will be notified when the CMP flow completes.
     */
    @JvmStatic
    @Synchronized
    fun showCmpForExistingUserWithCallback(callback: GarsavanAdsShowCmpCallback) {
        // The lambda adapts the Kotlin callback to the Unity interface and passes the error code
        // through unchanged.
        GarsavanSdk.ads.max.showCmpForExistingUserWithCallback { errorCode ->
            callback.onComplete(errorCode)
        }
    }

    /**
     * Tracks an event.
     *
     * @param eventName Event name.
     * @param parametersJson Optional JSON object string with event parameters.
     */
    @JvmStatic
    @Synchronized
    fun trackEvent(eventName: String, parametersJson: String?) {
        // Any exception, whether from parsing or from trackEvent, is logged here and never reaches
        // Unity.
        runCatching {
            // parseStringMap returns null instead of throwing on malformed JSON. A bad parameter
            // string therefore still tracks the event, just with no parameters.
            GarsavanSdk.ads.max.trackEvent(eventName, parseStringMap(parametersJson))
        }.onFailure { throwable ->
            GarsavanLogger.error(TAG, "trackEvent failed: ${throwable.message}", throwable)
        }
    }

    // region Mediation Info Parsing

    private fun parseMediationInfo(json: String): GarsavanMediationInfo? {
        // An empty string means analytics-only. Malformed JSON, or a root that is not an object,
        // throws from the next line and propagates out of initialization.
        if (json.isEmpty()) return null

        val root = Json.parseToJsonElement(json).jsonObject

        val typeStr = root["mediationType"]?.jsonPrimitive?.content ?: return null
        // valueOf is case-sensitive and throws IllegalArgumentException for any name that is not a
        // GarsavanMediationType constant. That aborts initialization.
        val type = GarsavanMediationInfo.GarsavanMediationType.valueOf(typeStr)
        val key = root["key"]?.jsonPrimitive?.content ?: return null
        // When present, "extraInformation" must be an object whose values are all primitives. A
        // nested object or array throws. Numbers are kept as text, so 3 becomes "3".
        val extraInformation =
            root["extraInformation"]?.jsonObject?.entries?.associate { (k, v) -> k to v.jsonPrimitive.content }
                ?: emptyMap()
        return GarsavanMediationInfo(
            mediationType = type,
            key = key,
            extraInformation = extraInformation,
        )
    }

    // endregion Mediation Info Parsing

    // region Cmp Flow Settings Parsing

    private fun parseCmpFlowSettings(json: String?): GarsavanCmpFlowSettings? {
        // Null or empty input means no CMP settings are passed to the SDK.
        if (json.isNullOrEmpty()) return null

        // Any parse failure below is logged and turns into null. Initialization then carries on
        // without CMP settings instead of failing.
        return runCatching {
            val root = Json.parseToJsonElement(json).jsonObject

            // The value is upper-cased before lookup, so "gdpr" and "GDPR" both match. An unknown
            // name becomes a null geography rather than a failure.
            val userGeography = root["debugUserGeography"]?.jsonPrimitive?.content?.uppercase()?.let { value ->
                runCatching { AppLovinSdkConfiguration.ConsentFlowUserGeography.valueOf(value) }.getOrNull()
            }

            // toBooleanStrictOrNull accepts only exactly "true" or "false". A missing key, "1" or
            // "True" all fall back to false. The same applies to showGdpr below.
            val enabled = root["enabled"]?.jsonPrimitive?.content?.toBooleanStrictOrNull() ?: false
            val showGdpr = root["showTermsAndPrivacyPolicyAlertInGdpr"]?.jsonPrimitive?.content?.toBooleanStrictOrNull() ?: false

            GarsavanCmpFlowSettings(
                enabled = enabled,
                showTermsAndPrivacyPolicyAlertInGdpr = showGdpr,
                privacyPolicyUri = root["privacyPolicyUri"]?.jsonPrimitive?.content,
                termsOfServiceUri = root["termsOfServiceUri"]?.jsonPrimitive?.content,
                debugUserGeography = userGeography,
            )
        }.onFailure { error ->
            GarsavanLogger.error(TAG, "Failed to parse cmpFlowSettings JSON: ${error.message}", error)
        }.getOrNull()
    }

    // endregion

    /**
     * Turns a string value into the JSON value it encodes; other values are returned unchanged.
     * Blank strings, JSON `null` and malformed JSON yield null.
     */
    private fun parseJsonIfString(value: Any?): Any? {
        // Non-string values are returned as they are, so only text from Unity is ever decoded. For
        // example "  42 " becomes an Integer 42, "{\"a\":1}" becomes a JSONObject, and "   "
        // becomes null.
        val text = value as? String ?: return value
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return null
        return try {
            when (val parsed = JSONTokener(trimmed).nextValue()) {
                // A JSON literal null is turned into a Kotlin null, so the JSONObject.NULL
                // sentinel never reaches the ad view. Every other decoded value is passed on
                // exactly as JSONTokener produced it.
                JSONObject.NULL -> null
                else -> parsed
            }
        } catch (_: JSONException) {
            // Text that cannot be parsed is dropped without logging. The key is then set to null
            // rather than to the raw string.
            null
        }
    }

    /**
     * The lazy delegate caches the GarsavanSdk.ads.max instance on first access. Any later
     * replacement of GarsavanSdk.ads.max is not reflected through this property.
     */
    internal object Mediation {
        @JvmStatic
        val max: GarsavanApplovinFunctions by lazy {
            GarsavanSdk.ads.max
        }
    }

    /**
     * Maps the nullable consent answer to the integers Unity expects: true becomes 1, false
     * becomes 0, and unknown (null) becomes -1.
     */
    private fun Boolean?.toTriState(): Int {
        return when (this) {
            true -> 1
            false -> 0
            null -> -1
        }
    }

    /**
     * This getter reads UnityPlayer.currentActivity on every access. Callers that use it directly
     * always get the current activity, unlike the two lazy managers.
     */
    private val activity: Activity
        get() = UnityPlayer.currentActivity

    internal fun parseInitConfig(json: String): GarsavanInitConfig {
        // Empty input throws IllegalArgumentException, and a missing apiKey or appId throws
        // IllegalStateException from error(). Both propagate out of initializeWithUnitySdkVersion.
        require(json.isNotEmpty()) { "initConfigJson cannot be empty" }

        val root = Json.parseToJsonElement(json).jsonObject
        // content also accepts non-string primitives, so a numeric apiKey or appId such as 123
        // becomes "123". An object or array value throws.
        val apiKey = root["apiKey"]?.jsonPrimitive?.content
            ?: error("apiKey is required in initConfigJson")
        val appId = root["appId"]?.jsonPrimitive?.content
            ?: error("appId is required in initConfigJson")
        // contentOrNull maps a JSON null or a missing key to a null userId.
        val userId = root["userId"]?.jsonPrimitive?.contentOrNull

        // Blank or non-primitive entries are dropped; an empty result becomes null.
        val customIdentityParameters = when (val raw = root["parameters"]) {
            is JsonObject -> {
                // For example {"a":"x","b":"  ","c":{},"d":null,"e":5} becomes {a=x, e=5}. If
                // every entry is dropped, the parameters are null rather than an empty map.
                raw.mapNotNull { (key, value) ->
                    val text = (value as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
                    text?.let { key to it }
                }.toMap().takeIf { it.isNotEmpty() }
            }
            else -> null
        }

        return GarsavanInitConfig(
            apiKey = apiKey,
            appId = appId,
            userId = userId,
            parameters = customIdentityParameters,
        )
    }

    /**
     * Null or blank input means no parameters. A JSON root that is not an object throws inside
     * runCatching, is logged, and yields null.
     */
    private fun parseStringMap(json: String?): Map<String, String>? {
        if (json.isNullOrBlank()) return null

        return runCatching {
            val parameters = Json.parseToJsonElement(json).jsonObject
            // JSON nulls are dropped, primitives keep their bare text and nested values are stored
            // as JSON text. For example {"a":"x","b":1.5,"c":[1,2],"d":null} becomes {a=x, b=1.5,
            // c=[1,2]}.
            parameters.entries.mapNotNull { (key, value) ->
                when (value) {
                    JsonNull -> null
                    is JsonPrimitive -> key to value.content
                    else -> key to value.toString()
                }
            }.toMap()
        }.onFailure { error ->
            GarsavanLogger.error(TAG, "Failed to parse trackEvent parameters JSON: ${error.message}", error)
        }.getOrNull()
    }
}
