/*
 * initialize suspends until LevelPlay.init calls back. On success it resumes normally. On failure
 * it logs locally and to the remote debug log, then throws IllegalStateException carrying
 * LevelPlay's message. getCountryCode prefers the last code passed to updateCountryCode and falls
 * back to the provider until one arrives; the CMP settings are ignored.
 */
package com.garsavan.ads.internal.adapter.levelplay

import android.content.Context
import com.garsavan.ads.GarsavanMediationInfo
import com.garsavan.ads.internal.adapter.MediationInitializer
import com.garsavan.ads.mediation.GarsavanCmpFlowSettings
import com.garsavan.internal.debug.RemoteDebugLog
import com.garsavan.internal.util.GarsavanLogger
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.LevelPlayConfiguration
import com.unity3d.mediation.LevelPlayInitError
import com.unity3d.mediation.LevelPlayInitListener
import com.unity3d.mediation.LevelPlayInitRequest
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/** Starts LevelPlay. The country is the last one its ads reported, else the device's. */
internal class LevelPlayInitializer(
    private val context: Context,
    private val countryCodeProvider: () -> String,
    private val remoteDebugLogProvider: () -> RemoteDebugLog,
) : MediationInitializer {
    /**
     * Null until the first updateCountryCode; volatile, so a write on one thread is seen by
     * readers on others.
     */
    @Volatile
    private var countryCode: String? = null

    override fun getCountryCode(): String = countryCode ?: countryCodeProvider()

    override fun updateCountryCode(code: String) {
        // The last call wins, and nothing resets the value to the fallback.
        countryCode = code
    }

    /** LevelPlay has no CMP flow of its own, so the CMP settings are not used. */
    override suspend fun initialize(
        mediationInfo: GarsavanMediationInfo,
        cmpFlowSettings: GarsavanCmpFlowSettings?,
        onCmpFlowComplete: ((String?) -> Unit)?,
    ) = suspendCoroutine { continuation ->
        LevelPlay.init(
            context,
            LevelPlayInitRequest.Builder(mediationInfo.key).build(),
            object : LevelPlayInitListener {
                override fun onInitSuccess(configuration: LevelPlayConfiguration) {
                    GarsavanLogger.info(TAG, "LevelPlay initialized")
                    continuation.resume(Unit)
                }

                override fun onInitFailed(error: LevelPlayInitError) {
                    GarsavanLogger.error(TAG, "LevelPlay init failed: ${error.errorMessage}")
                    remoteDebugLogProvider().error(TAG, "LevelPlay init failed: ${error.errorMessage}")
                    // The exception is thrown to the caller of initialize when it resumes.
                    continuation.resumeWithException(IllegalStateException(error.errorMessage))
                }
            },
        )
    }

    private companion object {
        const val TAG = "LevelPlayInitializer"
    }
}
