/*
 * Shared Robolectric helpers for the SDK tests: a process lifecycle that only the test moves, a
 * polling wait that keeps draining the main looper, and a switch that gives the emulated default
 * network internet or takes it away.
 */
package com.garsavan.internal

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The app process lifecycle as the tests drive it. */
class TestLifecycle : Lifecycle(), LifecycleOwner {
    /**
     * Held as LifecycleEventObserver because pause() calls onStateChanged directly; addObserver
     * casts, so any other observer kind throws ClassCastException.
     */
    private val observers = mutableListOf<LifecycleEventObserver>()
    /**
     * Fixed at RESUMED: pause() notifies observers but never changes this value.
     */
    override val currentState = State.RESUMED
    override val lifecycle: Lifecycle get() = this

    override fun addObserver(observer: LifecycleObserver) {
        observers += observer as LifecycleEventObserver
    }

    override fun removeObserver(observer: LifecycleObserver) {
        observers -= observer as LifecycleEventObserver
    }

    fun pause() {
        // Idling first runs work already posted to the main looper before the observers see
        // ON_PAUSE.
        shadowOf(Looper.getMainLooper()).idle()
        observers.forEach { it.onStateChanged(this, Event.ON_PAUSE) }
    }
}

/** Waits for [condition], running the main looper meanwhile. */
fun awaitMain(condition: () -> Boolean) {
    // At most 500 rounds with a 10 ms sleep each, so roughly five seconds plus looper time before
    // giving up.
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    // The final check after the last round makes a timeout fail the test with this message instead
    // of returning quietly.
    assertTrue("condition not met", condition())
}

/** Robolectric's default network has no internet capability: give it one, or take the network away. */
fun setOnline(online: Boolean, context: Context = RuntimeEnvironment.getApplication()) {
    val manager = context.getSystemService(ConnectivityManager::class.java)!!
    shadowOf(manager).setDefaultNetworkActive(online)
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    // The internet capability is attached only when activeNetwork is non-null.
    manager.activeNetwork?.let { shadowOf(manager).setNetworkCapabilities(it, caps) }
}
