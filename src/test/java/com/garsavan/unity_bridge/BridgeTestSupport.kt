/*
 * Records each SDK callback as a short text line in a list that is read while callbacks may still
 * arrive on other threads. Tests then either wait for one exact line or compare the whole
 * sequence.
 */
package com.garsavan.unity_bridge

import com.garsavan.GarsavanInitCallback
import com.garsavan.ads.GarsavanAd
import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdsAdViewCallback
import com.garsavan.ads.GarsavanAdsLoadCallback
import com.garsavan.ads.GarsavanAdsShowCallback
import com.garsavan.internal.awaitMain
import java.util.concurrent.CopyOnWriteArrayList

/** Plays Unity's callback proxies: records each callback as a line. */
class Recorder : GarsavanInitCallback, GarsavanAdsLoadCallback, GarsavanAdsShowCallback, GarsavanAdsAdViewCallback {
    /**
     * Copy-on-write, so the test can iterate or search while callbacks append; each read sees a
     * snapshot.
     */
    val events = CopyOnWriteArrayList<String>()

    /**
     * Matches a whole line, so "loaded inter-1 null" needs both the unit id and the placement
     * text.
     */
    fun await(event: String) = awaitMain { event in events }

    override fun onInitialized() { events += "initialized" }
    override fun onFailed(message: String) { events += "init failed $message" }
    /**
     * A null placement prints as "null", which is why tests wait for lines like "loaded inter-1
     * null".
     */
    override fun onAdLoadSuccess(ad: GarsavanAd) { events += "loaded ${ad.adUnitId} ${ad.placement}" }
    override fun onAdLoadFailed(error: GarsavanAdError) { events += "load failed" }
    override fun onAdShowSuccess(ad: GarsavanAd) { events += "shown" }
    override fun onAdShowFailed(ad: GarsavanAd?, error: GarsavanAdError) { events += "show failed" }
    override fun onAdClicked(ad: GarsavanAd) { events += "clicked" }
    override fun onAdHidden(ad: GarsavanAd) { events += "hidden" }
    override fun onAdRevenuePaid(ad: GarsavanAd) { events += "revenue" }
    override fun onUserRewarded(ad: GarsavanAd) { events += "rewarded" }
}
