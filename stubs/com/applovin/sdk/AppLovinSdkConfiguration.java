// Stand-in for the AppLovin MAX SDK configuration: country and consent geography.
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
    public enum ConsentDialogState { UNKNOWN, APPLIES, DOES_NOT_APPLY }

    public enum ConsentFlowUserGeography { UNKNOWN, GDPR, OTHER }

    private final AppLovinSdkSettings settings;
    private volatile String countryCode = "US";

    AppLovinSdkConfiguration(AppLovinSdkSettings settings) { this.settings = settings; }

    public String getCountryCode() { return countryCode; }

    /** Test hook: the country the SDK reports. */
    public void setCountryCode(String countryCode) { this.countryCode = countryCode; }

    /** The debug geography set in the terms and privacy flow settings, else UNKNOWN. */
    public ConsentFlowUserGeography getConsentFlowUserGeography() {
        ConsentFlowUserGeography geography = settings.getTermsAndPrivacyPolicyFlowSettings().getDebugUserGeography();
        return geography != null ? geography : ConsentFlowUserGeography.UNKNOWN;
    }

    public ConsentDialogState getConsentDialogState() {
        switch (getConsentFlowUserGeography()) {
            case GDPR: return ConsentDialogState.APPLIES;
            case OTHER: return ConsentDialogState.DOES_NOT_APPLY;
            default: return ConsentDialogState.UNKNOWN;
        }
    }
}
