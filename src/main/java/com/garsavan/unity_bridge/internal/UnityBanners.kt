/*
 * Keeps Unity's banner or MREC views keyed by ad unit id and lays them over the activity's content
 * view. create builds a view through the SDK's ads object, stores it in the map and adds it
 * invisibly. Every later call looks the view up by id on the UI thread through onUi, then changes
 * its visibility, placement or ad settings, and re-runs layOut whenever position or width changes.
 * Creating again for the same id destroys the earlier view first. Sizes are held in dp and
 * converted to pixels with the current display density.
 */
package com.garsavan.unity_bridge.internal

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.garsavan.GarsavanSdk
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdsAdViewCallback
import com.garsavan.ads.GarsavanMediationInfo.GarsavanMediationType
import com.garsavan.ads.internal.adapter.GarsavanAdView
import com.garsavan.internal.di.DependencyContainer
import com.garsavan.internal.util.GarsavanLogger
import com.unity3d.mediation.LevelPlayAdSize
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * Unity's banners (or, with [isMrec], its MRECs) by ad unit id, laid over [activity]'s content at dp
 * coordinates or at a named position. A new view stays invisible until [show]. View work runs on
 * the UI thread.
 */
internal class UnityBanners(private val activity: Activity, private val isMrec: Boolean) {

    /**
     * Each position maps to the FrameLayout gravity used when placing the view. Named positions
     * get no margins.
     */
    enum class AdViewPosition(val gravity: Int) {
        TOP_LEFT(Gravity.TOP or Gravity.LEFT),
        TOP_CENTER(Gravity.TOP or Gravity.CENTER_HORIZONTAL),
        TOP_RIGHT(Gravity.TOP or Gravity.RIGHT),
        CENTER_LEFT(Gravity.CENTER_VERTICAL or Gravity.LEFT),
        CENTER(Gravity.CENTER),
        CENTER_RIGHT(Gravity.CENTER_VERTICAL or Gravity.RIGHT),
        BOTTOM_LEFT(Gravity.BOTTOM or Gravity.LEFT),
        BOTTOM_CENTER(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL),
        BOTTOM_RIGHT(Gravity.BOTTOM or Gravity.RIGHT);

        companion object {
            /** The position of that name in any case, e.g. "top_left"; throws for an unknown name. */
            fun fromString(value: String): AdViewPosition = valueOf(value.trim().uppercase())
        }
    }

    /** A view with where it goes: at [position], or else at ([xDp], [yDp]) from the top left. */
    private class PlacedView(
        val adView: GarsavanAdView,
        var position: AdViewPosition?,
        var xDp: Double,
        var yDp: Double,
        var widthDp: Double,
    )

    /**
     * A concurrent map, because getAdViewLayout reads it on the caller's thread while the UI
     * thread writes it. It holds at most one view per ad unit id.
     */
    private val views = ConcurrentHashMap<String, PlacedView>()
    /**
     * Read on each use rather than cached.
     */
    private val density get() = activity.resources.displayMetrics.density
    private val kind = if (isMrec) "MREC" else "banner"

    fun createAdView(adUnitId: String, x: Double, y: Double, callback: GarsavanAdsAdViewCallback) =
        create(adUnitId, null, x, y, callback)

    fun createAdView(adUnitId: String, position: AdViewPosition, callback: GarsavanAdsAdViewCallback) =
        create(adUnitId, position, 0.0, 0.0, callback)

    private fun create(
        adUnitId: String,
        position: AdViewPosition?,
        x: Double,
        y: Double,
        callback: GarsavanAdsAdViewCallback,
    ) {
        val ads = DependencyContainer.garsavanAds
        activity.runOnUiThread {
            // An existing view for the same id is detached and destroyed before its replacement;
            // otherwise the old view would stay in the layout.
            views.remove(adUnitId)?.let(::remove)
            val format = if (isMrec) GarsavanAdFormatType.MREC else GarsavanAdFormatType.BANNER
            val adView = ads.createAdView(activity, adUnitId, format)
            adView.listener = callback
            // INVISIBLE rather than GONE keeps the view measured and laid out, so getAdViewLayout
            // can report its frame before show.
            adView.view.visibility = View.INVISIBLE
            // The starting width is 320 dp for a banner and 300 dp for an MREC; setWidth changes
            // it.
            val placed = PlacedView(adView, position, x, y, if (isMrec) 300.0 else 320.0)
            views[adUnitId] = placed
            // The view is added to the activity's content view before layOut sets its FrameLayout
            // params.
            activity.requireViewById<ViewGroup>(android.R.id.content).addView(adView.view)
            layOut(placed)
        }
    }

    /**
     * Taking the view out of the map before tearing it down makes later calls for this id log a
     * warning instead of touching a destroyed view.
     */
    fun destroy(adUnitId: String) = onUi(adUnitId) { views.remove(adUnitId); remove(it) }

    fun show(adUnitId: String) = onUi(adUnitId) { it.adView.view.visibility = View.VISIBLE }

    fun hide(adUnitId: String) = onUi(adUnitId) { it.adView.view.visibility = View.INVISIBLE }

    fun load(adUnitId: String) = onUi(adUnitId) { it.adView.load() }

    fun updateAdPosition(adUnitId: String, position: String) {
        // fromString runs on the caller's thread, so an unknown name throws to the caller before
        // anything is posted.
        val newPosition = AdViewPosition.fromString(position)
        onUi(adUnitId) { it.position = newPosition; layOut(it) }
    }

    fun updateAdPosition(adUnitId: String, x: Double, y: Double) = onUi(adUnitId) {
        // Clearing the position puts the view back at top-left gravity, moved by its margins.
        it.position = null
        it.xDp = x
        it.yDp = y
        layOut(it)
    }

    fun setWidth(adUnitId: String, widthDp: Float) = onUi(adUnitId) { it.widthDp = widthDp.toDouble(); layOut(it) }

    fun setPlacement(adUnitId: String, placement: String?) = onUi(adUnitId) { it.adView.setPlacement(placement) }

    fun setCustomData(adUnitId: String, customData: String?) = onUi(adUnitId) { it.adView.setCustomData(customData) }

    fun setLocalExtraParameterForKey(adUnitId: String, key: String, value: Any?) =
        onUi(adUnitId) { it.adView.setLocalExtraParameter(key, value) }

    fun setExtraParameterForKey(adUnitId: String, key: String, value: String?) =
        onUi(adUnitId) { it.adView.setExtraParameter(key, value) }

    /** [hex] is "#RRGGBB" or "#RRGGBBAA" (alpha last); an unreadable colour is logged and ignored. */
    fun setBackgroundColor(adUnitId: String, hex: String) {
        // Android parses "#AARRGGBB", so a 9-character hex has its last two digits moved to the
        // front: "#11223344" becomes "#44112233". Any other length passes through unchanged.
        val argb = if (hex.length == 9) "#" + hex.substring(7) + hex.substring(1, 7) else hex
        // Parsing happens before the UI hop, so a bad colour is logged and nothing is posted.
        val color = runCatching { Color.parseColor(argb) }
            .onFailure { GarsavanLogger.error(TAG, "Bad $kind background colour: $hex", it) }
            .getOrNull() ?: return
        onUi(adUnitId) { it.adView.view.setBackgroundColor(color) }
    }

    fun startAutoRefresh(adUnitId: String) = onUi(adUnitId) { it.adView.startAutoRefresh() }

    fun stopAutoRefresh(adUnitId: String) = onUi(adUnitId) { it.adView.stopAutoRefresh() }

    /** The height in dp of an adaptive banner [widthDp] wide, as the configured mediator sizes it. */
    fun getAdaptiveBannerHeight(widthDp: Double): Double =
        if (DependencyContainer.mediationType == GarsavanMediationType.LevelPlay) {
            // LevelPlay's adaptive size takes whole dp, so the width is truncated: 320.9 becomes
            // 320.
            LevelPlayAdSize.createAdaptiveAdSize(activity, widthDp.toInt()).height.toDouble()
        } else {
            GarsavanSdk.ads.max.getAdaptiveBannerHeight(widthDp)
        }

    /** The view's frame in dp within the activity content; "{}" for an unknown ad unit. */
    fun getAdViewLayout(adUnitId: String): String {
        // The frame comes from left, top, width and height relative to the parent, divided by
        // density. These read as zero until the view has been laid out.
        val view = views[adUnitId]?.adView?.view ?: return JSONObject().toString()
        return JSONObject()
            .put("origin_x", (view.left / density).toDouble())
            .put("origin_y", (view.top / density).toDouble())
            .put("width", (view.width / density).toDouble())
            .put("height", (view.height / density).toDouble())
            .toString()
    }

    private fun layOut(placed: PlacedView) {
        // MREC height is fixed at 250 dp. A banner's height is the adaptive height for its current
        // width, so setWidth also changes its height.
        val heightDp = if (isMrec) 250.0 else getAdaptiveBannerHeight(placed.widthDp)
        // With no named position, the view sits at the top left and is moved by margins.
        val gravity = placed.position?.gravity ?: (Gravity.TOP or Gravity.LEFT)
        // At density 2.0, a width of 320 dp gives 640 px.
        placed.adView.view.layoutParams = FrameLayout.LayoutParams(px(placed.widthDp), px(heightDp), gravity).apply {
            if (placed.position == null) setMargins(px(placed.xDp), px(placed.yDp), 0, 0)
        }
    }

    /**
     * Detaches the view from whatever parent holds it, then destroys the ad view; a view with no
     * parent is only destroyed.
     */
    private fun remove(placed: PlacedView) {
        (placed.adView.view.parent as? ViewGroup)?.removeView(placed.adView.view)
        placed.adView.destroy()
    }

    /**
     * Rounds to the nearest pixel: 50 dp at density 2.625 is 131.25, giving 131.
     */
    private fun px(dp: Double) = Math.round(dp * density).toInt()

    /**
     * The lookup runs inside the posted block, so a view destroyed between the call and the post
     * is reported as missing rather than used.
     */
    private fun onUi(adUnitId: String, block: (PlacedView) -> Unit) = activity.runOnUiThread {
        views[adUnitId]?.let(block) ?: GarsavanLogger.warn(TAG, "No $kind for ad unit $adUnitId")
    }

    private companion object {
        const val TAG = "UnityBanners"
    }
}
