/*
 * Thin pass-throughs to LevelPlay's global impression data listeners, so callers register and
 * unregister through one place.
 */
package com.garsavan.ads.internal.adapter.levelplay

import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.impression.LevelPlayImpressionDataListener

internal fun addImpressionDataListener(listener: LevelPlayImpressionDataListener) =
    LevelPlay.addImpressionDataListener(listener)

internal fun removeImpressionDataListener(listener: LevelPlayImpressionDataListener) =
    LevelPlay.removeImpressionDataListener(listener)
