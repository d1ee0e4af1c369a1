package com.elvovia.ad.internal.soundstate

/** A sound state; [soundEnabled] tells whether sound plays in it. */
enum class SoundState(@JvmField val soundEnabled: Boolean) {
  ENABLED(true),
  DISABLED(false),
  FORCE_DISABLED(false),
  UNSPECIFIED(true),
}
