// Stand-in for the LevelPlay interstitial ad.
package com.unity3d.mediation.interstitial;

import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;
import com.unity3d.mediation.LevelPlayFullscreenAd;

public class LevelPlayInterstitialAd extends LevelPlayFullscreenAd {
    private volatile LevelPlayInterstitialAdListener listener;

    public LevelPlayInterstitialAd(String adUnitId) { this(adUnitId, new Config.Builder().build()); }

    public LevelPlayInterstitialAd(String adUnitId, Config config) { super(adUnitId); }

    public void setListener(LevelPlayInterstitialAdListener listener) { this.listener = listener; }

    @Override protected void loaded(LevelPlayAdInfo info) { if (listener != null) listener.onAdLoaded(info); }
    @Override protected void loadFailed(LevelPlayAdError error) { if (listener != null) listener.onAdLoadFailed(error); }
    @Override protected void displayed(LevelPlayAdInfo info) { if (listener != null) listener.onAdDisplayed(info); }
    @Override protected void displayFailed(LevelPlayAdError error, LevelPlayAdInfo info) { if (listener != null) listener.onAdDisplayFailed(error, info); }
    @Override protected void closed(LevelPlayAdInfo info) { if (listener != null) listener.onAdClosed(info); }

    public static class Config {
        public static class Builder {
            /**
             * The floor is ignored in this stub, so loads fill the same with or without it;
             * LevelPlay applies it to the auction.
             */
            public Builder setBidFloor(double bidFloor) { return this; }

            public Config build() { return new Config(); }
        }
    }
}
