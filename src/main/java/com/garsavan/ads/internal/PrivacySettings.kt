package com.garsavan.ads.internal

import android.content.Context
import com.applovin.sdk.AppLovinPrivacySettings
import com.garsavan.ads.GarsavanMediationInfo.GarsavanMediationType
import com.unity3d.mediation.LevelPlay

/**
 * The user's consent and do-not-sell choice. The values are process-wide, whichever instance sets
 * them; each is forwarded to the mediation SDK once [forwardTo] has named it, and kept until then.
 */
internal class PrivacySettings {
    val hasUserConsent: Boolean? get() = consent
    val doNotSell: Boolean? get() = doNotSellValue

    fun setHasUserConsent(value: Boolean, context: Context) {
        consent = value
        forward(context)
    }

    fun setDoNotSell(value: Boolean, context: Context) {
        doNotSellValue = value
        forward(context)
    }

    /** Makes [type]'s SDK the receiver of the values, and sends it those set so far. */
    fun forwardTo(type: GarsavanMediationType, context: Context) {
        mediationType = type
        forward(context)
    }

    private fun forward(context: Context) {
        val consent = consent
        val doNotSell = doNotSellValue
        when (mediationType) {
            GarsavanMediationType.MAX -> {
                consent?.let { AppLovinPrivacySettings.setHasUserConsent(it, context) }
                doNotSell?.let { AppLovinPrivacySettings.setDoNotSell(it, context) }
            }
            GarsavanMediationType.LevelPlay -> {
                consent?.let { LevelPlay.setConsent(it) }
                doNotSell?.let { LevelPlay.setMetaData("do_not_sell", it.toString()) }
            }
            null -> Unit
        }
    }

    private companion object {
        @Volatile var consent: Boolean? = null
        @Volatile var doNotSellValue: Boolean? = null
        @Volatile var mediationType: GarsavanMediationType? = null
    }
}
