// Stand-in for an AppLovin MAX load or display error.
package com.applovin.mediation;

public class MaxError {
    private final int code;
    private final String message;

    public MaxError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() { return code; }
    public String getMessage() { return message; }
    /**
     * These are fixed values here; MAX gives the mediated network's own error code and message.
     */
    public int getMediatedNetworkErrorCode() { return 0; }
    public String getMediatedNetworkErrorMessage() { return ""; }
    public long getRequestLatencyMillis() { return 0; }
    public MaxAdWaterfallInfo getWaterfall() { return null; }
}
