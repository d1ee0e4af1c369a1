// Stand-in for the AppLovin MAX listener told when an expired ad was reloaded.
package com.applovin.mediation;

public interface MaxAdExpirationListener {
    void onExpiredAdReloaded(MaxAd expiredAd, MaxAd newAd);
}
