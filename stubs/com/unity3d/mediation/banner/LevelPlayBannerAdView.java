// Stand-in for the LevelPlay banner view (it never refreshes on its own).
package com.unity3d.mediation.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.unity3d.mediation.LevelPlay;
import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;
import com.unity3d.mediation.LevelPlayAdSize;

public class LevelPlayBannerAdView extends FrameLayout {
    private final String adUnitId;
    private final Config config;
    private LevelPlayBannerAdViewListener listener;

    public LevelPlayBannerAdView(Context context, String adUnitId, Config config) {
        super(context);
        this.adUnitId = adUnitId;
        this.config = config;
    }

    public void setBannerListener(LevelPlayBannerAdViewListener listener) { this.listener = listener; }
    /**
     * Both do nothing in this stub, since the view never reloads by itself; LevelPlay banners
     * refresh on a timer that these calls pause and resume.
     */
    public void pauseAutoRefresh() { }
    public void resumeAutoRefresh() { }
    public void destroy() { listener = null; }

    /** Answers after it returns, posted: loaded then displayed, or failed when the load-failure switch is on. */
    public void loadAd() {
        LevelPlayAdInfo info = LevelPlay.fill(adUnitId);
        new Handler(Looper.getMainLooper()).post(() -> {
            LevelPlayBannerAdViewListener l = listener;
            if (info == null) {
                if (l != null) l.onAdLoadFailed(new LevelPlayAdError(509, "No fill"));
                return;
            }
            if (l != null) {
                l.onAdLoaded(info);
                l.onAdDisplayed(info);
            }
            LevelPlay.reportImpression(info, config.placementName);
        });
    }

    public static class Config {
        private final String placementName;

        private Config(String placementName) { this.placementName = placementName; }

        public static class Builder {
            private String placementName;

            /**
             * The size is dropped in this stub, so it changes nothing; the LevelPlay SDK loads a
             * banner of the size set here.
             */
            public Builder setAdSize(LevelPlayAdSize adSize) { return this; }

            public Builder setPlacementName(String placementName) {
                this.placementName = placementName;
                return this;
            }

            public Config build() { return new Config(placementName); }
        }
    }
}
