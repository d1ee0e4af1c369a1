// Stand-in for the AppLovin MAX SDK settings: mute, extra parameters, terms and privacy flow.
package com.applovin.sdk;

import android.net.Uri;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppLovinSdkSettings {
    private volatile boolean muted;
    private final Map<String, String> extraParameters = new ConcurrentHashMap<>();
    private final TermsAndPrivacyPolicyFlowSettings termsAndPrivacyPolicyFlowSettings = new TermsAndPrivacyPolicyFlowSettings();

    public boolean isMuted() { return muted; }
    public void setMuted(boolean muted) { this.muted = muted; }

    /** A null value removes the key. */
    public void setExtraParameter(String key, String value) {
        if (value == null) extraParameters.remove(key); else extraParameters.put(key, value);
    }

    public String getExtraParameter(String key) { return extraParameters.get(key); }

    public TermsAndPrivacyPolicyFlowSettings getTermsAndPrivacyPolicyFlowSettings() { return termsAndPrivacyPolicyFlowSettings; }

    public static class TermsAndPrivacyPolicyFlowSettings {
        private boolean enabled;
        private AppLovinSdkConfiguration.ConsentFlowUserGeography debugUserGeography;

        public boolean isEnabled() { return enabled; }
        public void setEnabled(boolean enabled) { this.enabled = enabled; }
        /**
         * These three setters ignore their arguments in this stub, unlike the AppLovin SDK, which
         * keeps the GDPR alert choice and both URIs for its terms and privacy flow.
         */
        public void setShowTermsAndPrivacyPolicyAlertInGdpr(boolean show) { }
        public void setPrivacyPolicyUri(Uri uri) { }
        public void setTermsOfServiceUri(Uri uri) { }
        public AppLovinSdkConfiguration.ConsentFlowUserGeography getDebugUserGeography() { return debugUserGeography; }
        public void setDebugUserGeography(AppLovinSdkConfiguration.ConsentFlowUserGeography geography) { debugUserGeography = geography; }
    }
}
