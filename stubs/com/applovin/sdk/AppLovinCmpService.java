// Stand-in for the AppLovin MAX SDK consent (CMP) service.
package com.applovin.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class AppLovinCmpService {
    private volatile boolean supportedCmp = true;

    public interface OnCompletedListener {
        void onCompleted(AppLovinCmpError error);
    }

    public boolean hasSupportedCmp() { return supportedCmp; }

    /** Test hook: whether a supported CMP is integrated. */
    public void setHasSupportedCmp(boolean supported) { supportedCmp = supported; }

    /** Answers after this call returns: no error, or an error when no supported CMP is integrated. */
    public void showCmpForExistingUser(Activity activity, OnCompletedListener listener) {
        AppLovinCmpError error = supportedCmp ? null : new AppLovinCmpError("No supported CMP integrated");
        new Handler(Looper.getMainLooper()).post(() -> listener.onCompleted(error));
    }
}
