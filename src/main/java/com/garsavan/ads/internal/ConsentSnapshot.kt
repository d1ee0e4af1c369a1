package com.garsavan.ads.internal

import android.content.Context
import com.garsavan.ads.GarsavanMediationInfo.GarsavanMediationType

/** The consent in force when an ad was requested, reported with its events; null = never set. */
internal data class ConsentSnapshot(
    val hasUserConsent: Boolean? = null,
    val doNotSell: Boolean? = null,
)

/** Takes [ConsentSnapshot]s from [privacySettings], which it points at the [mediationType]'s SDK. */
internal class ConsentSnapshotProvider(
    mediationType: GarsavanMediationType,
    appContext: Context,
    private val privacySettings: PrivacySettings,
) {
    init {
        // Values set before init reach the mediation SDK here.
        privacySettings.forwardTo(mediationType, appContext)
    }

    fun snapshot(): ConsentSnapshot =
        ConsentSnapshot(hasUserConsent = privacySettings.hasUserConsent, doNotSell = privacySettings.doNotSell)
}
