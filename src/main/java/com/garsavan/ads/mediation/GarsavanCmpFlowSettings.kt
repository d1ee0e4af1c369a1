package com.garsavan.ads.mediation

import com.applovin.sdk.AppLovinSdkConfiguration

/**
 * The MAX terms and privacy policy flow, applied before MAX is initialized.
 */
data class GarsavanCmpFlowSettings(
    val enabled: Boolean,
    val showTermsAndPrivacyPolicyAlertInGdpr: Boolean,
    val privacyPolicyUri: String?,
    val termsOfServiceUri: String?,
    val debugUserGeography: AppLovinSdkConfiguration.ConsentFlowUserGeography?,
)
