// Stand-in for the LevelPlay init request (the stand-in SDK reads only the app key).
package com.unity3d.mediation;

public class LevelPlayInitRequest {
    private final String appKey;

    private LevelPlayInitRequest(String appKey) { this.appKey = appKey; }

    public String getAppKey() { return appKey; }

    public static class Builder {
        private final String appKey;

        public Builder(String appKey) { this.appKey = appKey; }

        public LevelPlayInitRequest build() { return new LevelPlayInitRequest(appKey); }
    }
}
