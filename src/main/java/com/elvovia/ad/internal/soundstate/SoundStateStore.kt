package com.elvovia.ad.internal.soundstate

/** Holds the current sound states; [lock] is the lock that guards [states]. */
class SoundStateStore {
  @JvmField val lock = Any()

  @JvmField var states = SoundStates(SoundState.UNSPECIFIED, SoundState.UNSPECIFIED)

  fun current(): SoundStates = synchronized(lock) { states }
}
