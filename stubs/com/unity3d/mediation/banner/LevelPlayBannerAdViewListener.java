// Stand-in for the LevelPlay banner view listener.
package com.unity3d.mediation.banner;

import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;

public interface LevelPlayBannerAdViewListener {
    void onAdLoaded(LevelPlayAdInfo info);
    void onAdLoadFailed(LevelPlayAdError error);
    void onAdDisplayed(LevelPlayAdInfo info);
    void onAdDisplayFailed(LevelPlayAdInfo info, LevelPlayAdError error);
    void onAdClicked(LevelPlayAdInfo info);
    void onAdExpanded(LevelPlayAdInfo info);
    void onAdCollapsed(LevelPlayAdInfo info);
    void onAdLeftApplication(LevelPlayAdInfo info);
}
