package com.elvovia.ad.internal.soundstate

/** A sound state; [b] tells whether sound plays in it. */
enum class g_2(@JvmField val b: Boolean) {
  ENABLED(true),
  DISABLED(false),
  FORCE_DISABLED(false),
  UNSPECIFIED(true),
}
