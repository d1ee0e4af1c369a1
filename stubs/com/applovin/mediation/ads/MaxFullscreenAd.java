// Stand-in for what the AppLovin MAX interstitial and rewarded ads share, with two test hooks.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdExpirationListener;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdReviewListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.sdk.AppLovinSdk;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public abstract class MaxFullscreenAd {
    private static final List<MaxFullscreenAd> LIVE = new CopyOnWriteArrayList<>();
    private static final Map<String, Map<String, String>> LAST_LOAD_EXTRAS = new ConcurrentHashMap<>();

    private final String adUnitId;
    private final MaxAdFormat format;
    private final Map<String, String> extraParameters = new ConcurrentHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile MaxAdListener listener;
    private volatile MaxAdRevenueListener revenueListener;
    private volatile MaxAdExpirationListener expirationListener;
    private volatile MaxAdReviewListener reviewListener;
    private volatile MaxAd loaded;

    MaxFullscreenAd(String adUnitId, MaxAdFormat format) {
        this.adUnitId = adUnitId;
        this.format = format;
        LIVE.add(this);
    }

    public String getAdUnitId() { return adUnitId; }
    public boolean isReady() { return loaded != null; }
    public void setListener(MaxAdListener listener) { this.listener = listener; }
    public void setRevenueListener(MaxAdRevenueListener listener) { revenueListener = listener; }
    public void setExpirationListener(MaxAdExpirationListener listener) { expirationListener = listener; }
    public void setAdReviewListener(MaxAdReviewListener listener) { reviewListener = listener; }

    /** A null value removes the key. */
    public void setExtraParameter(String key, String value) {
        if (value == null) extraParameters.remove(key); else extraParameters.put(key, value);
    }

    /**
     * Ignored in this stub; MAX passes local extra parameters on to the mediated networks'
     * adapters.
     */
    public void setLocalExtraParameter(String key, Object value) { }

    /** Answers through the listener before it returns: loaded, or failed when the load-failure switch is on. */
    public void loadAd() {
        LAST_LOAD_EXTRAS.put(adUnitId, new HashMap<>(extraParameters));
        // MAX itself reports a load later on the main thread, not during loadAd as here.
        answerLoad(null);
    }

    private void answerLoad(MaxAd expired) {
        MaxAd ad = AppLovinSdk.fill(adUnitId, format, null);
        loaded = ad;
        MaxAdListener l = listener;
        if (ad == null) {
            if (l != null) l.onAdLoadFailed(adUnitId, new MaxError(204, "No fill"));
        } else if (expired == null) {
            if (l != null) l.onAdLoaded(ad);
        } else if (expirationListener != null) {
            expirationListener.onExpiredAdReloaded(expired, ad);
        }
    }

    /** Answers after it returns, each event posted to the main looper; the ad is not ready afterwards. */
    public void showAd(String placement, String customData, Activity activity) {
        MaxAd ad = loaded;
        loaded = null;
        if (ad == null) {
            MaxAd none = new MaxAd(adUnitId, format, 0, null, null, placement);
            post(l -> l.onAdDisplayFailed(none, new MaxError(-1, "Ad is not ready")));
            return;
        }
        MaxAd shown = ad.withPlacement(placement);
        post(l -> l.onAdDisplayed(shown));
        mainHandler.post(() -> {
            MaxAdReviewListener review = reviewListener;
            if (review != null) review.onCreativeIdGenerated(shown.getCreativeId(), shown);
            MaxAdRevenueListener revenue = revenueListener;
            if (revenue != null) revenue.onAdRevenuePaid(shown);
        });
        post(l -> {
            // The reward is fixed at one "reward" here; MAX hands over the label and amount set
            // for the ad unit.
            if (l instanceof MaxRewardedAdListener) ((MaxRewardedAdListener) l).onUserRewarded(shown, new MaxReward("reward", 1));
        });
        post(l -> l.onAdHidden(shown));
    }

    public void destroy() {
        LIVE.remove(this);
        loaded = null;
    }

    private void post(Consumer<MaxAdListener> event) {
        mainHandler.post(() -> {
            MaxAdListener l = listener;
            if (l != null) event.accept(l);
        });
    }

    /** Test hook: every loaded ad expires and is reloaded (a failed reload when the load-failure switch is on). */
    public static void expireLoadedAds() {
        for (MaxFullscreenAd ad : LIVE) {
            MaxAd expired = ad.loaded;
            if (expired != null) ad.answerLoad(expired);
        }
    }

    /** Test hook: the extra parameters sent with the last load of {@code adUnitId}, or null. */
    public static Map<String, String> getLastLoadExtraParameters(String adUnitId) { return LAST_LOAD_EXTRAS.get(adUnitId); }
}
