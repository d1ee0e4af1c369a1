package com.garsavan.ads.mediation;

import com.applovin.sdk.AppLovinSdkConfiguration;
import com.garsavan.ads.GarsavanAd;

import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import org.jetbrains.annotations.Nullable;

/**
 * The AppLovin MAX functions offered through {@code GarsavanSdk.ads.max}. They work only when MAX is
 * the mediation; otherwise each throws IllegalArgumentException.
 * <p>
 * Java, so that Kotlin callers can read the getters as properties (for example {@code max.isMuted = true}).
 */
public interface GarsavanApplovinFunctions {
    double getAdaptiveBannerHeight(double widthDp);

    /** Null when the status is unknown; the same holds for the other consent status getters. */
    @Nullable
    Boolean getAdditionalConsentStatus(int atpId);

    @Deprecated
    AppLovinSdkConfiguration.ConsentDialogState getConsentDialogState();

    AppLovinSdkConfiguration.ConsentFlowUserGeography getConsentFlowUserGeography();

    String getCountryCode();

    @Nullable
    Boolean getPurposeConsentStatus(int purposeId);

    @Nullable
    Boolean getSpecialFeatureOptInStatus(int specialFeatureId);

    @Nullable
    Boolean getTcfVendorConsentStatus(int vendorId);

    boolean hasSupportedCmp();

    boolean hasUserConsent();

    boolean isMuted();

    boolean isSuccessfullyInitialized();

    boolean isTablet();

    boolean isUserConsentSet();

    /** Null clears the listener. */
    void setAdReviewCreativeIdListener(@Nullable Function2<? super String, ? super GarsavanAd, Unit> listener);

    void setExtraParameter(String key, @Nullable String value);

    void setMuted(boolean muted);

    void showCmpForExistingUser();

    /** {@code onComplete} gets null on success, else the error message. */
    void showCmpForExistingUserWithCallback(Function1<? super String, Unit> onComplete);

    void showMediationDebugger();

    void trackEvent(String event, @Nullable Map<String, String> parameters);
}
