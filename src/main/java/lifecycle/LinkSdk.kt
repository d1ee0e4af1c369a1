package lifecycle

import app.webview.LinkResult

typealias LinkSdk = LinkingManager

/** A callback Java can call (the JS bridge's `syncLink`). */
fun interface Callback {
    fun invoke()
}

typealias LinkSyncCallback = Callback

typealias LinkResultCallback = (LinkResult) -> Unit
