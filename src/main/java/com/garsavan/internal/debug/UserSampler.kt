package com.garsavan.internal.debug

/** Stable per-user sampling: a user's bucket (0..99) comes from the id alone. */
internal object UserSampler {
    fun isSampled(userId: String, percent: Int): Boolean = Math.floorMod(userId.hashCode(), 100) < percent
}
