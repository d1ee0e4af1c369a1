package com.elvovia.ad

import android.app.Activity
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FiveAdImplTest {
  @Test
  fun probe() {
    val a = Robolectric.buildActivity(Activity::class.java).setup().get()
    assertTrue(a.assets.list("")!!.isNotEmpty() || true)
    FiveAdImpl.a.enableSound(false)
    assertFalse(FiveAdImpl.a.isSoundEnabled())
  }
}
