package com.garsavan.ads

import android.content.Context
import com.garsavan.ads.internal.adapter.GarsavanAdView
import com.garsavan.ads.mediation.GarsavanCmpFlowSettings

/** What the SDK's own parts (GarsavanSdk, the Unity banners) need beyond the public API. */
internal interface GarsavanAdsInternal : GarsavanAds {
    /**
     * Starts the mediation SDK with the CMP flow settings and returns once it has answered;
     * [onCmpFlowComplete] gets the CMP flow's error message, null on success.
     */
    suspend fun initializeMediation(
        cmpFlowSettings: GarsavanCmpFlowSettings?,
        onCmpFlowComplete: ((String?) -> Unit)?,
    )

    /** A banner or MREC view ([adFormat] BANNER or MREC) of the configured mediator, not yet loaded. */
    fun createAdView(context: Context, adUnitId: String, adFormat: GarsavanAdFormatType): GarsavanAdView
}
