package com.elvovia.ad.internal.soundstate

/** Holds the current sound states; [a] is the lock that guards [c]. */
class SoundStateStore {
  @JvmField val a = Any()

  @JvmField var c = d_2(g_2.UNSPECIFIED, g_2.UNSPECIFIED)

  fun a(): d_2 = synchronized(a) { c }
}
