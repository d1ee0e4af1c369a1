package com.garsavan.ads.internal.adapter

import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.ads.mediation.GarsavanCmpFlowSettings

/** Starts the mediation SDK, and knows the user's country as the mediation reports it. */
internal interface MediationInitializer {
    fun getCountryCode(): String

    fun updateCountryCode(code: String)

    /** Starts the SDK with [mediationInfo]'s key; returns once it has answered. */
    suspend fun initialize(
        mediationInfo: GarsavanMediationInfo,
        cmpFlowSettings: GarsavanCmpFlowSettings?,
        onCmpFlowComplete: ((String?) -> Unit)?,
    )
}
