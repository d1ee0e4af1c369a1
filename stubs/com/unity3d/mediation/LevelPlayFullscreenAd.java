// Stand-in for what the LevelPlay interstitial and rewarded ads share: load, show and readiness.
package com.unity3d.mediation;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public abstract class LevelPlayFullscreenAd {
    private final String adUnitId;
    private volatile LevelPlayAdInfo loaded;

    protected LevelPlayFullscreenAd(String adUnitId) { this.adUnitId = adUnitId; }

    public String getAdUnitId() { return adUnitId; }

    public boolean isAdReady() { return loaded != null; }

    /** Answers through the listener before it returns: loaded, or failed when the load-failure switch is on. */
    public void loadAd() {
        LevelPlayAdInfo info = LevelPlay.fill(adUnitId);
        loaded = info;
        if (info == null) loadFailed(new LevelPlayAdError(509, "No fill"));
        else loaded(info);
    }

    /** Answers after it returns, each event posted to the main looper; the ad is not ready afterwards. */
    public void showAd(Activity activity, String placementName) {
        LevelPlayAdInfo info = loaded;
        loaded = null;
        Handler handler = new Handler(Looper.getMainLooper());
        if (info == null) {
            handler.post(() -> displayFailed(new LevelPlayAdError(-1, "Ad is not ready"),
                new LevelPlayAdInfo(adUnitId, null, null, null, null, null)));
            return;
        }
        handler.post(() -> displayed(info));
        handler.post(() -> LevelPlay.reportImpression(info, placementName));
        handler.post(() -> rewarded(info));
        handler.post(() -> closed(info));
    }

    protected abstract void loaded(LevelPlayAdInfo info);
    protected abstract void loadFailed(LevelPlayAdError error);
    protected abstract void displayed(LevelPlayAdInfo info);
    protected abstract void displayFailed(LevelPlayAdError error, LevelPlayAdInfo info);
    protected void rewarded(LevelPlayAdInfo info) { }
    protected abstract void closed(LevelPlayAdInfo info);
}
