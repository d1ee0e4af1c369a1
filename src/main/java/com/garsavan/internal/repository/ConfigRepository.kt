package com.garsavan.internal.repository

import com.garsavan.ads.internal.model.Strategy
import com.garsavan.internal.backend.model.AdUnitsRegistered
import com.garsavan.internal.backend.model.InitOutcome
import com.garsavan.internal.backend.model.MediationSettings
import kotlinx.coroutines.flow.StateFlow

/** The remote config in force: user group, mediation settings, registered ad units and strategy. */
internal interface ConfigRepository {
    fun getInitOutcome(): InitOutcome?

    fun getMediationSettings(): MediationSettings?

    fun getRegisteredAdUnits(): AdUnitsRegistered?

    /** The current strategy's request id, else an id stable for this session. */
    fun getRequestId(): String

    fun getStrategy(): Strategy?

    /** Counts up each time a strategy is seeded. */
    fun getStrategyUpdates(): StateFlow<Int>

    suspend fun init(): ConfigInitResult

    fun isHoldout(): Boolean

    suspend fun refreshCache()
}
