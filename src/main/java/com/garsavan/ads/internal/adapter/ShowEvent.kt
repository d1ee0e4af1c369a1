/*
 * Each event carries the ad it concerns. FullscreenAdLoader stops collecting after Hidden or
 * Failed, and it tracks only Success, Failed, Clicked and Revenue as events.
 */
package com.garsavan.ads.internal.adapter

import com.garsavan.ads.GarsavanAdError
import com.garsavan.ads.GarsavanAdInternal

/** What happens to a fullscreen ad once shown. */
internal sealed class ShowEvent(val ad: GarsavanAdInternal) {
    class Success(ad: GarsavanAdInternal) : ShowEvent(ad)
    class Failed(ad: GarsavanAdInternal, val error: GarsavanAdError) : ShowEvent(ad)
    class Clicked(ad: GarsavanAdInternal) : ShowEvent(ad)
    class Hidden(ad: GarsavanAdInternal) : ShowEvent(ad)
    class Revenue(ad: GarsavanAdInternal) : ShowEvent(ad)
    class Rewarded(ad: GarsavanAdInternal) : ShowEvent(ad)
}
