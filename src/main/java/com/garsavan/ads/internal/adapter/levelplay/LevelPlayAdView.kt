/*
 * The view handed out is a FrameLayout, and the LevelPlay banner is built into it lazily the first
 * time bannerView is touched. load snapshots consent and installs a new LevelPlayAdViewAdListener,
 * passing it a fresh load id, this view and the main handler. Custom data and extra parameters are
 * only logged as dropped.
 */
package com.garsavan.ads.internal.adapter.levelplay

import android.content.Context
import android.widget.FrameLayout
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdsAdViewCallback
import com.garsavan.ads.internal.ConsentSnapshot
import com.garsavan.ads.internal.adapter.GarsavanAdView
import com.garsavan.ads.internal.service.AdEventTracker
import com.garsavan.internal.util.AndroidHandler
import com.garsavan.internal.util.GarsavanLogger
import com.unity3d.mediation.LevelPlayAdSize
import com.unity3d.mediation.banner.LevelPlayBannerAdView

/**
 * A LevelPlay banner or MREC; [LevelPlayAdViewAdListener] tracks its fills. LevelPlay takes the
 * placement only when its view is built, so that view is built at the first load, inside [view].
 */
internal class LevelPlayAdView(
    private val context: Context,
    override val adUnitId: String,
    override val adFormat: GarsavanAdFormatType,
    val eventTracker: AdEventTracker,
    val consentSnapshotProvider: () -> ConsentSnapshot,
    private val loadIdProvider: () -> String,
) : GarsavanAdView {
    @Volatile override var listener: GarsavanAdsAdViewCallback? = null

    /** The consent for the request in flight, and the one the shown creative was requested with. */
    @Volatile var pendingConsent: ConsentSnapshot = consentSnapshotProvider()
    @Volatile var servedConsent: ConsentSnapshot = pendingConsent

    /**
     * Only MREC reads "MREC"; every other format reads "Banner".
     */
    val formatLabel: String get() = if (adFormat == GarsavanAdFormatType.MREC) "MREC" else "Banner"

    /**
     * Read only when bannerView is built, so a placement set after that has no effect.
     */
    private var placement: String? = null
    private val mainHandler = AndroidHandler.createHandler()

    override val view = FrameLayout(context)

    /**
     * Built once and added to the frame; calling destroy or either auto-refresh call before load
     * also builds it.
     */
    private val bannerView by lazy {
        val config = LevelPlayBannerAdView.Config.Builder()
            .setAdSize(if (adFormat == GarsavanAdFormatType.MREC) LevelPlayAdSize.MEDIUM_RECTANGLE else LevelPlayAdSize.BANNER)
            .setPlacementName(placement)
            .build()
        LevelPlayBannerAdView(context, adUnitId, config).also { view.addView(it) }
    }

    override fun load() {
        pendingConsent = consentSnapshotProvider()
        // Each load gets a new listener, so each request reports under its own load id.
        bannerView.setBannerListener(LevelPlayAdViewAdListener(loadIdProvider(), this, mainHandler))
        bannerView.loadAd()
    }

    /**
     * Calling destroy before any load builds the banner only to destroy it.
     */
    override fun destroy() = bannerView.destroy()

    override fun setPlacement(placement: String?) {
        this.placement = placement
    }

    override fun setCustomData(customData: String?) = unsupported("setCustomData")

    override fun setExtraParameter(key: String, value: String?) = unsupported("setExtraParameter '$key'")

    override fun setLocalExtraParameter(key: String, value: Any?) = unsupported("setLocalExtraParameter '$key'")

    override fun startAutoRefresh() = bannerView.resumeAutoRefresh()

    override fun stopAutoRefresh() = bannerView.pauseAutoRefresh()

    private fun unsupported(call: String) =
        GarsavanLogger.warn(TAG, "$call is not supported on LevelPlay; dropped for $adUnitId")

    private companion object {
        const val TAG = "LevelPlayAdView"
    }
}
