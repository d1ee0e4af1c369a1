/*
 * An abstract sound switch, set with enableSound and read with isSoundEnabled.
 */
package com.elvovia.ad

abstract class FiveAd {
  abstract fun enableSound(enabled: Boolean)

  abstract fun isSoundEnabled(): Boolean
}
