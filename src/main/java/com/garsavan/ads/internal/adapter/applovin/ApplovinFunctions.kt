/*
 * Exposes AppLovin MAX SDK queries and settings behind the GarsavanApplovinFunctions interface for
 * the Garsavan ads layer. Every public method first checks that the configured mediation type is
 * MAX and throws IllegalArgumentException otherwise. Methods that need the SDK call
 * applovinSdkProvider at that moment, not at construction. Privacy-status reads and the CMP
 * support check catch SDK exceptions, log them and return null or false, while the other calls let
 * exceptions reach the caller. The CMP display methods need an Activity, taken from
 * activityProvider or else from context when it is itself an Activity.
 */
package com.garsavan.ads.internal.adapter.applovin

import android.app.Activity
import android.content.Context

import com.applovin.mediation.MaxAdFormat
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.applovin.sdk.AppLovinSdkUtils
import com.garsavan.ads.GarsavanAd
import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.ads.GarsavanMediationInfo.GarsavanMediationType
import com.garsavan.ads.mediation.GarsavanApplovinFunctions
import com.garsavan.internal.util.GarsavanLogger

/**
 * Implements [GarsavanApplovinFunctions] by delegating to the concrete
 * [com.applovin.sdk.AppLovinSdk] and [AppLovinPrivacySettings] APIs.
 *
 * Only wired to Applovin MAX Ads.
 *
 * The [AppLovinSdk] instance is resolved lazily via [applovinSdkProvider].
 */
internal class ApplovinFunctions(
    private val context: Context,
    private val applovinSdkProvider: () -> AppLovinSdk,
    private val mediationInfo: GarsavanMediationInfo,
    private val activityProvider: () -> Activity? = { null },
    private val reviewReporter: AppLovinAdReviewReporter? = null,
) : GarsavanApplovinFunctions {
    // Used as the log tag for every GarsavanLogger call in this class.
    companion object {
        private const val TAG = "ApplovinFunctions"
    }

    /**
     * Wraps a synchronous AppLovin privacy getter in a runCatching with logging. On failure,
     * returns null so nullable-returning functions can surface the failure without crashing
     * the host app. Unsupported mediationInfo still throws IAE up-front — see [requireMax].
     */
    private inline fun readPrivacyStatus(
        name: String,
        block: () -> Boolean?,
    ): Boolean? {
        // The mode check sits outside runCatching so its IllegalArgumentException reaches the
        // caller instead of being turned into null.
        requireMax(name)
        // A thrown exception and a null returned by the AppLovin getter both produce null, so
        // callers see the same result for either case.
        return runCatching(block).onFailure { error ->
            GarsavanLogger.error(TAG, "$name threw: ${error.message}", error)
        }.getOrNull()
    }

    private fun requireMax(op: String) {
        // For example, with a non-MAX mediation type, calling getCountryCode fails with a message
        // naming getCountryCode, the actual type and MAX.
        require(mediationInfo.mediationType == GarsavanMediationType.MAX) {
            "Cannot call $op: MediationType is ${mediationInfo.mediationType}, expected ${GarsavanMediationType.MAX}"
        }
    }

    override fun getAdaptiveBannerHeight(widthDp: Double): Double {
        requireMax("getAdaptiveBannerHeight")
        // The width is truncated rather than rounded, so 320.9 dp is passed as 320; the adaptive
        // height comes back as an Int and is widened to Double.
        return MaxAdFormat.BANNER.getAdaptiveSize(widthDp.toInt(), context).height.toDouble()
    }
    override fun getAdditionalConsentStatus(atpId: Int): Boolean? {
        return readPrivacyStatus("getAdditionalConsentStatus") {
            AppLovinPrivacySettings.getAdditionalConsentStatus(atpId)
        }
    }
    @Deprecated("Deprecated by ALSdk")
    @Suppress("DEPRECATION")
    override fun getConsentDialogState(): AppLovinSdkConfiguration.ConsentDialogState {
        requireMax("getConsentDialogState")
        // The provider is invoked here on each call, so the SDK instance is looked up when the
        // value is read.
        return applovinSdkProvider().configuration.consentDialogState
    }
    override fun getConsentFlowUserGeography(): AppLovinSdkConfiguration.ConsentFlowUserGeography {
        requireMax("getConsentFlowUserGeography")
        return applovinSdkProvider().configuration.consentFlowUserGeography
    }
    override fun getCountryCode(): String {
        requireMax("getCountryCode")
        return applovinSdkProvider().configuration.countryCode
    }
    override fun getPurposeConsentStatus(purposeId: Int): Boolean? {
        return readPrivacyStatus("getPurposeConsentStatus") {
            AppLovinPrivacySettings.getPurposeConsentStatus(purposeId)
        }
    }
    override fun getSpecialFeatureOptInStatus(specialFeatureId: Int): Boolean? {
        return readPrivacyStatus("getSpecialFeatureOptInStatus") {
            AppLovinPrivacySettings.getSpecialFeatureOptInStatus(specialFeatureId)
        }
    }
    override fun getTcfVendorConsentStatus(vendorId: Int): Boolean? {
        return readPrivacyStatus("getTcfVendorConsentStatus") {
            AppLovinPrivacySettings.getTcfVendorConsentStatus(vendorId)
        }
    }
    override fun hasSupportedCmp(): Boolean {
        requireMax("hasSupportedCmp")
        // The result is false both when no supported CMP is present and when the SDK throws, so
        // false alone does not tell the two apart.
        return runCatching { applovinSdkProvider().cmpService.hasSupportedCmp() }
            .onFailure { GarsavanLogger.error(TAG, "hasSupportedCmp threw: ${it.message}", it) }
            .getOrDefault(false)
    }
    override fun hasUserConsent(): Boolean {
        requireMax("hasUserConsent")
        // Unlike the TCF status reads above, this call is not wrapped, so an exception from
        // AppLovin propagates to the caller.
        return AppLovinPrivacySettings.hasUserConsent(context)
    }
    override fun isMuted(): Boolean {
        requireMax("isMuted")
        return applovinSdkProvider().settings.isMuted
    }
    override fun isSuccessfullyInitialized(): Boolean {
        requireMax("isSuccessfullyInitialized")
        return applovinSdkProvider().isInitialized
    }
    override fun isTablet(): Boolean {
        requireMax("isTablet")
        return AppLovinSdkUtils.isTablet(context)
    }
    override fun isUserConsentSet(): Boolean {
        requireMax("isUserConsentSet")
        return AppLovinPrivacySettings.isUserConsentSet(context)
    }
    override fun setAdReviewCreativeIdListener(listener: ((String?, GarsavanAd?) -> Unit)?) {
        requireMax("setAdReviewCreativeIdListener")
        // When no reviewReporter was supplied at construction, this call does nothing beyond the
        // MAX check.
        reviewReporter?.setListener(listener)
    }
    override fun setExtraParameter(key: String, value: String?) {
        requireMax("setExtraParameter")
        // A null value is passed to the SDK unchanged.
        applovinSdkProvider().settings.setExtraParameter(key, value)
    }
    override fun setMuted(value: Boolean) {
        requireMax("setMuted")
        applovinSdkProvider().settings.isMuted = value
    }

    override fun showCmpForExistingUser() {
        requireMax("showCmpForExistingUser")
        // activityProvider takes precedence; the constructor context is used only as a fallback
        // and only when it is an Activity.
        val activity = activityProvider() ?: (context as? Activity)
        require(activity != null) {
            "showCmpForExistingUser requires an Activity. Set currentActivityProvider on DependencyContainer."
        }
        // Errors delivered to the SDK callback are only logged, and nothing reports completion; a
        // synchronous throw here reaches the caller, unlike in the callback variant below.
        applovinSdkProvider().cmpService.showCmpForExistingUser(activity) { error ->
            if (error != null) GarsavanLogger.error(TAG, "showCmpForExistingUser error: ${error.message}")
        }
    }

    override fun showCmpForExistingUserWithCallback(onComplete: (String?) -> Unit) {
        requireMax("showCmpForExistingUserWithCallback")
        val activity = activityProvider() ?: (context as? Activity)
        require(activity != null) {
            "showCmpForExistingUserWithCallback requires an Activity. Set currentActivityProvider on DependencyContainer."
        }
        runCatching {
            // The whole SDK call is wrapped so a synchronous exception is routed to onComplete
            // through the onFailure branch.
            applovinSdkProvider().cmpService.showCmpForExistingUser(activity) { error ->
                if (error != null) GarsavanLogger.error(TAG, "showCmpForExistingUserWithCallback error: ${error.message}")
                // onComplete receives null when the SDK reports no error, and the error's message
                // otherwise.
                onComplete(error?.message)
            }
        }.onFailure { error ->
            // If the SDK throws synchronously, report the error through onComplete
            // so the caller is not left waiting.
            GarsavanLogger.error(TAG, "showCmpForExistingUserWithCallback threw: ${error.message}", error)
            onComplete(error.message)
        }
    }

    override fun showMediationDebugger() {
        requireMax("showMediationDebugger")
        // This needs the MAX check like every other method, and the provider supplies the SDK that
        // opens the debugger.
        applovinSdkProvider().showMediationDebugger()
    }

    override fun trackEvent(event: String, parameters: Map<String, String>?) {
        requireMax("trackEvent")
        // An empty event name is rejected with IllegalArgumentException after the MAX check; a
        // null parameters map is replaced by an empty map before tracking.
        require(event.isNotEmpty()) { "Cannot call trackEvent: event name is empty" }
        applovinSdkProvider().eventService.trackEvent(event, parameters ?: emptyMap())
    }
}
