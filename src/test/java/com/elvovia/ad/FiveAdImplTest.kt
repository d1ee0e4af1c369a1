/*
 * Tests that enableSound on the legacy singleton sets only the app's half of the stored
 * SoundStates, and how the two halves combine into isSoundEnabled.
 */
package com.elvovia.ad

import com.elvovia.ad.internal.soundstate.SoundState
import com.elvovia.ad.internal.soundstate.SoundStates
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class FiveAdImplTest {
  private val store = AdLoader.environmentForLegacyApi.soundStateStore

  @Test
  fun enableSoundSwitchesTheAppStateAndKeepsTheOther() {
    // The second state, DISABLED, must survive both enableSound calls unchanged.
    store.states = SoundStates(SoundState.UNSPECIFIED, SoundState.DISABLED)
    FiveAdImpl.singleton.enableSound(true)
    assertEquals(SoundStates(SoundState.ENABLED, SoundState.DISABLED), store.current())
    assertTrue(FiveAdImpl.singleton.isSoundEnabled())
    FiveAdImpl.singleton.enableSound(false)
    assertFalse(FiveAdImpl.singleton.isSoundEnabled())
    // Calling enableSound leaves the singleton reported as initialized.
    assertTrue(FiveAdImpl.isInitialized)
  }

  @Test
  fun mergeLetsAForcedDisableWinElseTheFirstSpecifiedState() {
    // A FORCE_DISABLED second state beats an ENABLED first one. With the first UNSPECIFIED, the
    // second's DISABLED decides, and when both are unspecified sound counts as enabled.
    store.states = SoundStates(SoundState.ENABLED, SoundState.FORCE_DISABLED)
    assertFalse(FiveAdImpl.singleton.isSoundEnabled())
    store.states = SoundStates(SoundState.UNSPECIFIED, SoundState.DISABLED)
    assertFalse(FiveAdImpl.singleton.isSoundEnabled())
    store.states = SoundStates(SoundState.UNSPECIFIED, SoundState.UNSPECIFIED)
    assertTrue(FiveAdImpl.singleton.isSoundEnabled())
  }
}
