package com.garsavan.ads.internal

import android.content.Context
import com.applovin.sdk.AppLovinPrivacySettings
import com.garsavan.ads.GarsavanMediationInfo.GarsavanMediationType
import com.unity3d.mediation.LevelPlay

/**
 * The user's consent and do-not-sell choice; each is forwarded to the mediation SDK once [forwardTo]
 * has named it, and kept until then.
 */
internal class PrivacySettings {
    @Volatile var hasUserConsent: Boolean? = null
        private set

    @Volatile var doNotSell: Boolean? = null
        private set

    @Volatile private var mediationType: GarsavanMediationType? = null

    fun setHasUserConsent(value: Boolean, context: Context) {
        hasUserConsent = value
        forward(context)
    }

    fun setDoNotSell(value: Boolean, context: Context) {
        doNotSell = value
        forward(context)
    }

    /** Makes [type]'s SDK the receiver of the values, and sends it those set so far. */
    fun forwardTo(type: GarsavanMediationType, context: Context) {
        mediationType = type
        forward(context)
    }

    private fun forward(context: Context) {
        val consent = hasUserConsent
        val doNotSell = doNotSell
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
}
