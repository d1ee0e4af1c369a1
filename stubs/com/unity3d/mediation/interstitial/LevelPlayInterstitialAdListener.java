// Stand-in for the LevelPlay interstitial ad listener.
package com.unity3d.mediation.interstitial;

import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;

public interface LevelPlayInterstitialAdListener {
    void onAdLoaded(LevelPlayAdInfo info);
    void onAdLoadFailed(LevelPlayAdError error);
    void onAdInfoChanged(LevelPlayAdInfo info);
    void onAdDisplayed(LevelPlayAdInfo info);
    void onAdDisplayFailed(LevelPlayAdError error, LevelPlayAdInfo info);
    void onAdClicked(LevelPlayAdInfo info);
    void onAdClosed(LevelPlayAdInfo info);
}
