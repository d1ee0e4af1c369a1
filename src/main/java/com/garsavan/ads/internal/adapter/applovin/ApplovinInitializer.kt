/*
 * initialize first copies any CMP settings onto the SDK's terms and privacy flow settings, then
 * starts the SDK, so the init it triggers sees those settings. It suspends until MAX's init
 * callback hands back a configuration; that callback is the only way the coroutine resumes. The
 * country is always read from MAX's configuration.
 */
package com.garsavan.ads.internal.adapter.applovin

import android.content.Context
import android.net.Uri
import com.applovin.sdk.AppLovinMediationProvider
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkInitializationConfiguration
import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.ads.internal.adapter.MediationInitializer
import com.garsavan.ads.mediation.GarsavanCmpFlowSettings
import com.garsavan.internal.util.GarsavanLogger
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/** Starts MAX, with its terms and privacy (CMP) flow when the settings enable it. */
internal class ApplovinInitializer(
    private val applovinSdkProvider: () -> AppLovinSdk,
    private val contextProvider: () -> Context,
) : MediationInitializer {
    /** MAX's own country: only LevelPlay ads report one to [updateCountryCode]. */
    override fun getCountryCode(): String = applovinSdkProvider().configuration.countryCode

    /**
     * A no-op, because the country comes from MAX's configuration.
     */
    override fun updateCountryCode(code: String) = Unit

    override suspend fun initialize(
        mediationInfo: GarsavanMediationInfo,
        cmpFlowSettings: GarsavanCmpFlowSettings?,
        onCmpFlowComplete: ((String?) -> Unit)?,
    ) {
        val sdk = applovinSdkProvider()
        // With null settings, the SDK's flow settings are left unchanged.
        cmpFlowSettings?.let { cmp ->
            sdk.settings.termsAndPrivacyPolicyFlowSettings.apply {
                setEnabled(cmp.enabled)
                setShowTermsAndPrivacyPolicyAlertInGdpr(cmp.showTermsAndPrivacyPolicyAlertInGdpr)
                // A null URI stays null; a non-null string is parsed as given by Uri.parse, which
                // does not validate it.
                setPrivacyPolicyUri(cmp.privacyPolicyUri?.let(Uri::parse))
                setTermsOfServiceUri(cmp.termsOfServiceUri?.let(Uri::parse))
                setDebugUserGeography(cmp.debugUserGeography)
            }
        }
        val initConfig = AppLovinSdkInitializationConfiguration.builder(mediationInfo.key, contextProvider())
            .setMediationProvider(AppLovinMediationProvider.MAX)
            .build()
        // MAX runs the CMP flow as part of its init, so its answer also ends that flow.
        val configuration = suspendCoroutine { continuation ->
            sdk.initialize(initConfig) { continuation.resume(it) }
        }
        GarsavanLogger.info(TAG, "MAX initialized, country ${configuration.countryCode}")
        // The CMP callback runs only when the flow was enabled, and always with null; a null
        // callback is skipped.
        if (cmpFlowSettings?.enabled == true) onCmpFlowComplete?.invoke(null)
    }

    private companion object {
        const val TAG = "ApplovinInitializer"
    }
}
