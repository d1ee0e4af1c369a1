package com.elvovia.ad.internal.soundstate

/** Two sound states: [a] is the one the app sets, [b] the other source's. */
data class d_2(@JvmField val a: g_2, @JvmField val b: g_2)
