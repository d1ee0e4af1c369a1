package com.garsavan.internal.repository

import com.garsavan.internal.backend.model.AdUnitsRegistered
import com.garsavan.internal.backend.model.MediationSettings
import com.garsavan.internal.initialization.InitResponse

/** What the config init settled on and where it came from. */
internal data class ConfigInitResult(
    val initResponse: InitResponse,
    val usedCachedData: Boolean,
    val dataTimestamp: Long?,
    val mediationSettings: MediationSettings?,
    val registeredAdUnits: AdUnitsRegistered?,
    val forcedHoldout: Boolean,
    val timedOut: Boolean,
    val warmStartSeeded: Boolean = false,
)
