package com.garsavan.unity_bridge

import com.garsavan.ads.GarsavanAd

/** Unity's listener for the ad review creative ids of MAX ads. */
interface UnityAdReviewListener {
    fun onCreativeIdGenerated(creativeId: String?, ad: GarsavanAd?)
}
