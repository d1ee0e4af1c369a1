package com.elvovia.ad

import com.elvovia.ad.internal.soundstate.d_2
import com.elvovia.ad.internal.soundstate.g_2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class FiveAdImplTest {
  private val store = AdLoader.environmentForLegacyApi.j

  @Test
  fun enableSoundSwitchesTheAppStateAndKeepsTheOther() {
    store.c = d_2(g_2.UNSPECIFIED, g_2.DISABLED)
    FiveAdImpl.singleton.enableSound(true)
    assertEquals(d_2(g_2.ENABLED, g_2.DISABLED), store.a())
    assertTrue(FiveAdImpl.singleton.isSoundEnabled())
    FiveAdImpl.singleton.enableSound(false)
    assertFalse(FiveAdImpl.singleton.isSoundEnabled())
    assertTrue(FiveAdImpl.isInitialized)
  }

  @Test
  fun mergeLetsAForcedDisableWinElseTheFirstSpecifiedState() {
    store.c = d_2(g_2.ENABLED, g_2.FORCE_DISABLED)
    assertFalse(FiveAdImpl.singleton.isSoundEnabled())
    store.c = d_2(g_2.UNSPECIFIED, g_2.DISABLED)
    assertFalse(FiveAdImpl.singleton.isSoundEnabled())
    store.c = d_2(g_2.UNSPECIFIED, g_2.UNSPECIFIED)
    assertTrue(FiveAdImpl.singleton.isSoundEnabled())
  }
}
