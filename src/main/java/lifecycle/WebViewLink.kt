package lifecycle

import android.content.Context
import android.content.Intent
import app.webview.LinkResult
import co.gartelor.link.linking.webview.LinkingWebViewActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/** Opens [LinkingWebViewActivity] on [url] and suspends until it reports its result. */
class WebViewLink(
    private val context: Context,
    private val url: String,
    private val manager: LinkingManager,
) {
    suspend fun awaitResult(): LinkResult = suspendCancellableCoroutine { cont ->
        LinkingWebViewActivity.resultCallback = { cont.resume(it) }
        // The page's syncLink(): the status is fetched while the WebView stays open. The launch is
        // a child of this call, so the status is stored before the result is handled.
        LinkingWebViewActivity.syncCallback = Callback { CoroutineScope(cont.context).launch { manager.syncStatusAfterLinking() } }
        cont.invokeOnCancellation {
            LinkingWebViewActivity.resultCallback = null
            LinkingWebViewActivity.syncCallback = null
        }
        context.startActivity(
            Intent(context, LinkingWebViewActivity::class.java)
                .putExtra("extra_url", url)
                .putExtra("extra_headers", HashMap<String, String>())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
