package com.garsavan.internal.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

/**
 * Tells whether the device has a network with internet access. Java, so Kotlin callers may read
 * {@code isOnline} both as a property and as a call.
 */
public class ConnectivityMonitor {
    private final Context context;

    public ConnectivityMonitor(Context context) {
        this.context = context;
    }

    /** True when the active network offers internet. */
    public boolean isOnline() {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = manager.getNetworkCapabilities(manager.getActiveNetwork());
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }
}
