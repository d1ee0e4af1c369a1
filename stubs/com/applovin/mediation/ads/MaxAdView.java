// Stand-in for the AppLovin MAX banner/MREC view (it never refreshes on its own).
package com.applovin.mediation.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdReviewListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.sdk.AppLovinSdk;

public class MaxAdView extends FrameLayout {
    private final String adUnitId;
    private final MaxAdFormat format;
    private MaxAdViewAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private MaxAdReviewListener reviewListener;
    private String placement;

    public MaxAdView(String adUnitId, MaxAdFormat adFormat, Context context) {
        super(context);
        this.adUnitId = adUnitId;
        this.format = adFormat;
    }

    public void setListener(MaxAdViewAdListener listener) { this.listener = listener; }
    public void setRevenueListener(MaxAdRevenueListener listener) { revenueListener = listener; }
    public void setAdReviewListener(MaxAdReviewListener listener) { reviewListener = listener; }
    public void setPlacement(String placement) { this.placement = placement; }
    public void setCustomData(String customData) { }
    /**
     * Ignored in this stub; MAX reads keys such as adaptive_banner from it.
     */
    public void setExtraParameter(String key, String value) { }
    public void setLocalExtraParameter(String key, Object value) { }
    /**
     * Does nothing here; MAX views refresh on a timer by default until auto-refresh is stopped.
     */
    public void startAutoRefresh() { }
    public void stopAutoRefresh() { }

    /** Answers after it returns, posted: loaded then revenue, or failed when the load-failure switch is on. */
    public void loadAd() {
        MaxAd ad = AppLovinSdk.fill(adUnitId, format, placement);
        new Handler(Looper.getMainLooper()).post(() -> {
            MaxAdViewAdListener l = listener;
            if (ad == null) {
                if (l != null) l.onAdLoadFailed(adUnitId, new MaxError(204, "No fill"));
                return;
            }
            if (l != null) l.onAdLoaded(ad);
            if (reviewListener != null) reviewListener.onCreativeIdGenerated(ad.getCreativeId(), ad);
            if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
        });
    }

    public void destroy() {
        listener = null;
        revenueListener = null;
        reviewListener = null;
    }
}
