package com.garsavan.ads

/**
 * Options for one fullscreen load. [overrideBidFloor] is the request-level floor, or null for none.
 */
class GarsavanAdConfig private constructor(val overrideBidFloor: Double?) {
    class Builder {
        private var overrideBidFloor: Double? = null

        fun setOverrideBidFloor(overrideBidFloor: Double): Builder = apply { this.overrideBidFloor = overrideBidFloor }

        fun build(): GarsavanAdConfig = GarsavanAdConfig(overrideBidFloor)
    }
}
