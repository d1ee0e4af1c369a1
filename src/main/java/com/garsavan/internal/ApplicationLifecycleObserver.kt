package com.garsavan.internal

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.garsavan.internal.util.AndroidHandler
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Watches the app process [lifecycle] and runs the app-pause listeners in [scope]. */
internal class ApplicationLifecycleObserver(
    private val scope: CoroutineScope,
    lifecycle: Lifecycle,
) : LifecycleEventObserver {

    private val pauseListeners = CopyOnWriteArrayList<suspend () -> Unit>()

    init {
        // Observers may only be added on the main thread; init may run on any.
        AndroidHandler.createHandler().post { lifecycle.addObserver(this) }
    }

    fun addAppPausedListener(listener: suspend () -> Unit) {
        pauseListeners += listener
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_PAUSE) pauseListeners.forEach { scope.launch { it() } }
    }
}
