package com.garsavan.internal.initialization

/** The user group the SDK starts with, and whether it came from cached data of [dataTimestamp]. */
internal sealed class InitResponse {
    abstract val usedCachedData: Boolean
    abstract val dataTimestamp: Long?

    data class Holdout(override val usedCachedData: Boolean, override val dataTimestamp: Long?) : InitResponse()

    data class Trial(override val usedCachedData: Boolean, override val dataTimestamp: Long?) : InitResponse()
}
