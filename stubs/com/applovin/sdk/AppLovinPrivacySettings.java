// Stand-in for the AppLovin MAX SDK privacy settings; the TCF answers follow the user consent set here.
package com.applovin.sdk;

import android.content.Context;

public final class AppLovinPrivacySettings {
    private static volatile Boolean userConsent;
    private static volatile Boolean doNotSell;

    private AppLovinPrivacySettings() { }

    public static void setHasUserConsent(boolean hasUserConsent, Context context) { userConsent = hasUserConsent; }
    public static boolean hasUserConsent(Context context) { return Boolean.TRUE.equals(userConsent); }
    public static boolean isUserConsentSet(Context context) { return userConsent != null; }

    public static void setDoNotSell(boolean value, Context context) { doNotSell = value; }
    public static boolean isDoNotSell(Context context) { return Boolean.TRUE.equals(doNotSell); }

    /** Null (unknown) until a user consent is set. */
    public static Boolean getPurposeConsentStatus(int purposeId) { return userConsent; }
    public static Boolean getSpecialFeatureOptInStatus(int specialFeatureId) { return userConsent; }
    public static Boolean getTcfVendorConsentStatus(int vendorId) { return userConsent; }
    public static Boolean getAdditionalConsentStatus(int atpId) { return userConsent; }
}
