// Stand-in for the AppLovin MAX SDK's init configuration (the stand-in SDK reads nothing from it).
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdkInitializationConfiguration {
    private AppLovinSdkInitializationConfiguration() { }

    public static Builder builder(String sdkKey, Context context) { return new Builder(); }

    public static class Builder {
        public Builder setMediationProvider(String mediationProvider) { return this; }

        public AppLovinSdkInitializationConfiguration build() { return new AppLovinSdkInitializationConfiguration(); }
    }
}
