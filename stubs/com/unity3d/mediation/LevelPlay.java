// Stand-in for the LevelPlay SDK entry point; it also holds the LevelPlay stand-ins' test hooks.
package com.unity3d.mediation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.unity3d.mediation.impression.LevelPlayImpressionData;
import com.unity3d.mediation.impression.LevelPlayImpressionDataListener;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LevelPlay {
    private static final List<LevelPlayImpressionDataListener> IMPRESSION_LISTENERS = new CopyOnWriteArrayList<>();
    private static volatile double testRevenue = 0.01;
    private static volatile String testNetworkName = "LevelPlay";
    private static volatile String testCountry = "US";
    private static volatile boolean testLoadFailure;

    private LevelPlay() { }

    /** Answers after it returns: success, or failure for an empty app key. */
    public static void init(Context context, LevelPlayInitRequest request, LevelPlayInitListener listener) {
        String appKey = request.getAppKey();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (appKey == null || appKey.isEmpty()) listener.onInitFailed(new LevelPlayInitError(1, "App key is empty"));
            else listener.onInitSuccess(new LevelPlayConfiguration());
        });
    }

    public static void addImpressionDataListener(LevelPlayImpressionDataListener listener) { IMPRESSION_LISTENERS.add(listener); }
    public static void removeImpressionDataListener(LevelPlayImpressionDataListener listener) { IMPRESSION_LISTENERS.remove(listener); }

    public static void setConsent(boolean hasConsent) { }
    public static void setMetaData(String key, String value) { }

    // Test hooks: what every LevelPlay ad loaded from now on carries, and a switch that makes loads fail (no fill).
    public static void setTestRevenue(double revenue) { testRevenue = revenue; }
    public static void setTestNetworkName(String networkName) { testNetworkName = networkName; }
    public static void setTestCountry(String country) { testCountry = country; }
    public static void setTestLoadFailure(boolean fail) { testLoadFailure = fail; }

    /** The LevelPlay stand-ins' answer to a load: an ad info built from the request, or null for no fill. */
    public static LevelPlayAdInfo fill(String adUnitId) {
        if (testLoadFailure) return null;
        return new LevelPlayAdInfo(adUnitId, testRevenue, testNetworkName, UUID.randomUUID().toString(), "BID", testCountry);
    }

    /** Tells every impression listener that the ad {@code info} was shown under {@code placement}. */
    public static void reportImpression(LevelPlayAdInfo info, String placement) {
        LevelPlayImpressionData data = new LevelPlayImpressionData(info.getAdUnitId(), info.getRevenue(),
            info.getAdNetwork(), placement, info.getCreativeId(), info.getPrecision());
        for (LevelPlayImpressionDataListener listener : IMPRESSION_LISTENERS) listener.onImpressionSuccess(data);
    }
}
