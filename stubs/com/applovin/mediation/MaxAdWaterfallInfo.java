// Stand-in for the AppLovin MAX waterfall of a load (the stand-ins report none).
package com.applovin.mediation;

import java.util.List;

public interface MaxAdWaterfallInfo {
    String getName();
    String getTestName();
    long getLatencyMillis();
    List<MaxNetworkResponseInfo> getNetworkResponses();
}
