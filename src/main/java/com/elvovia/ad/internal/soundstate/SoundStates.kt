package com.elvovia.ad.internal.soundstate

/** Two sound states: [appState] is the one the app sets, [otherState] the other source's. */
data class SoundStates(@JvmField val appState: SoundState, @JvmField val otherState: SoundState)
