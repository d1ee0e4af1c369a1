// Stand-in for the SafeDK runtime's logger (com.safedk.android.utils.Logger).
package com.safedk.android.utils;

public final class Logger {
    public static void d(String message) {
        android.util.Log.d("SafeDK", message);
    }
}
