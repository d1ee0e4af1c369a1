// Stand-in for one network's response in an AppLovin MAX waterfall.
package com.applovin.mediation;

public interface MaxNetworkResponseInfo {
    enum AdLoadState { AD_LOAD_NOT_ATTEMPTED, AD_LOADED, FAILED_TO_LOAD }

    AdLoadState getAdLoadState();
    MaxMediatedNetworkInfo getMediatedNetwork();
    boolean isBidding();
    long getLatencyMillis();
    MaxError getError();
}
