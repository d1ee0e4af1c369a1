// Stand-in for the AppLovin MAX SDK entry point; it also holds the MAX stand-ins' test hooks.
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;

import java.util.UUID;

public class AppLovinSdk {
    private static AppLovinSdk instance;
    private static volatile double testRevenue = 0.01;
    private static volatile String testNetworkName = "AppLovin";
    private static volatile boolean testLoadFailure;

    private final AppLovinSdkSettings settings = new AppLovinSdkSettings();
    private final AppLovinSdkConfiguration configuration = new AppLovinSdkConfiguration(settings);
    private final AppLovinCmpService cmpService = new AppLovinCmpService();
    private final AppLovinEventService eventService = new AppLovinEventService();
    private volatile boolean initialized;

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) instance = new AppLovinSdk();
        return instance;
    }

    public void initialize(AppLovinSdkInitializationConfiguration config, SdkInitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            initialized = true;
            if (listener != null) listener.onSdkInitialized(configuration);
        });
    }

    public boolean isInitialized() { return initialized; }
    public AppLovinSdkConfiguration getConfiguration() { return configuration; }
    public AppLovinSdkSettings getSettings() { return settings; }
    public AppLovinCmpService getCmpService() { return cmpService; }
    public AppLovinEventService getEventService() { return eventService; }
    public void showMediationDebugger() { }

    // Test hooks: what every MAX ad loaded from now on carries, and a switch that makes loads (and expired-ad
    // reloads) fail with no fill.
    public static void setTestRevenue(double revenue) { testRevenue = revenue; }
    public static void setTestNetworkName(String networkName) { testNetworkName = networkName; }
    public static void setTestLoadFailure(boolean fail) { testLoadFailure = fail; }

    /** The MAX stand-ins' answer to a load: an ad built from the request, or null for no fill. */
    public static MaxAd fill(String adUnitId, MaxAdFormat format, String placement) {
        if (testLoadFailure) return null;
        return new MaxAd(adUnitId, format, testRevenue, testNetworkName, UUID.randomUUID().toString(), placement);
    }
}
