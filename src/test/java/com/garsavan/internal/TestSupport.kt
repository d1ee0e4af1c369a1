package com.garsavan.internal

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
    private val observers = mutableListOf<LifecycleEventObserver>()
    override val currentState = State.RESUMED
    override val lifecycle: Lifecycle get() = this

    override fun addObserver(observer: LifecycleObserver) {
        observers += observer as LifecycleEventObserver
    }

    override fun removeObserver(observer: LifecycleObserver) {
        observers -= observer as LifecycleEventObserver
    }

    fun pause() {
        shadowOf(Looper.getMainLooper()).idle()
        observers.forEach { it.onStateChanged(this, Event.ON_PAUSE) }
    }
}

fun awaitTrue(timeoutMs: Long = 5_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition() && System.currentTimeMillis() < end) Thread.sleep(20)
    assertTrue("condition not met in $timeoutMs ms", condition())
}

/** Robolectric's default network has no internet capability: give it one, or take the network away. */
fun setOnline(online: Boolean) {
    val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
    shadowOf(manager).setDefaultNetworkActive(online)
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    manager.activeNetwork?.let { shadowOf(manager).setNetworkCapabilities(it, caps) }
}
