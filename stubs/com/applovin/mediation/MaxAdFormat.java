// Stand-in for the AppLovin MAX ad formats, with the banner's adaptive size.
package com.applovin.mediation;

import android.content.Context;

import com.applovin.sdk.AppLovinSdkUtils;

public enum MaxAdFormat {
    BANNER, MREC, INTERSTITIAL, REWARDED;

    public String getLabel() { return name(); }

    /** A banner as wide as asked, 90 dp high from 728 dp up, else 50. */
    public AppLovinSdkUtils.Size getAdaptiveSize(int widthDp, Context context) {
        return new AppLovinSdkUtils.Size(widthDp, widthDp >= 728 ? 90 : 50);
    }
}
