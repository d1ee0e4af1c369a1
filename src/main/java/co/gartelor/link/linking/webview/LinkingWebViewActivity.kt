/*
 * Hosts an in-app WebView for a linking flow and reports at most one LinkResult through the static
 * resultCallback. onCreate checks the URL extra with UrlFilter and reads optional headers. It then
 * configures the WebView with JavaScript, a bridge named GartelorLink and its own clients, wipes
 * cache, history, form data and cookies for allowed domains, and loads the URL. The close button,
 * back with no history, and a finishing destroy all report cancellation. The finished flag keeps
 * finishWithResult and onDestroy from reporting twice. openUrl hands links to other apps as
 * browsable intents.
 */
package co.gartelor.link.linking.webview

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageButton
import app.webview.AllowedDomains
import app.webview.LinkResult
import app.webview.LinkResultCancelled
import app.webview.LinkResultFailed
import app.webview.LinkingWebViewClient
import app.webview.PopupChromeClient
import app.webview.UrlFilter
import app.webview.WebViewBridge
import co.gartelor.link.android.R
import lifecycle.LinkResultCallback
import lifecycle.LinkSyncCallback

class LinkingWebViewActivity : Activity() {

    private var webView: WebView? = null
    /**
     * Set by whichever of finishWithResult or onDestroy delivers first.
     */
    private var finished = false

    companion object {
        /**
         * Static, so it can be set before the activity starts. It is cleared once a result is
         * delivered.
         */
        @Volatile
        @JvmField
        var resultCallback: LinkResultCallback? = null

        @Volatile
        @JvmField
        var syncCallback: LinkSyncCallback? = null

        @JvmStatic
        fun clearCookies() {
            val cookieManager = CookieManager.getInstance()
            for (domain in AllowedDomains.domains.flatMap { listOf("https://$it", "https://www.$it") }) {
                cookieManager.getCookie(domain)?.split(";")?.forEach { cookie ->
                    val name = cookie.trim().split("=").firstOrNull()?.trim()
                    if (!name.isNullOrEmpty()) {
                        // Overwrites the cookie with an empty value and an expiry in the past, so
                        // the cookie manager drops it.
                        cookieManager.setCookie(domain, "$name=; Max-Age=0; expires=Thu, 01 Jan 1970 00:00:00 GMT; path=/")
                    }
                }
            }
            // Writes the removals to persistent storage.
            cookieManager.flush()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_linking_webview)

        val url = intent.getStringExtra("extra_url")

        if (url == null) {
            finishWithResult(LinkResultFailed("Missing URL"))
            return
        }

        if (!UrlFilter.isAllowed(url)) {
            finishWithResult(LinkResultFailed("URL not allowed: $url"))
            return
        }

        // API 33 added the typed getSerializableExtra, and older versions use the untyped one. A
        // missing or wrongly typed extra falls back to an empty header map.
        @Suppress("UNCHECKED_CAST")
        val headers = (if (Build.VERSION.SDK_INT >= 33)
            intent.getSerializableExtra("extra_headers", HashMap::class.java) as? HashMap<String, String>
        else
            @Suppress("DEPRECATION") intent.getSerializableExtra("extra_headers") as? HashMap<String, String>
        ) ?: emptyMap()

        findViewById<ImageButton>(R.id.closeButton)!!.setOnClickListener {
            finishWithResult(LinkResultCancelled)
        }

        webView = findViewById<WebView>(R.id.linkingWebView)!!.apply {
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                safeBrowsingEnabled = true
                allowFileAccess = false
                allowContentAccess = false
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                setSupportMultipleWindows(true)
                javaScriptCanOpenWindowsAutomatically = true
            }
            addJavascriptInterface(WebViewBridge(this@LinkingWebViewActivity), "GartelorLink")
            // The same headers go to the client and to the first load below.
            webViewClient = LinkingWebViewClient(this@LinkingWebViewActivity, headers)
            webChromeClient = PopupChromeClient(this@LinkingWebViewActivity)
            clearCache(true)
            clearHistory()
            clearFormData()
            clearCookies()
            loadUrl(url, headers)
        }
    }

    fun openUrl(url: String) {
        // An unparsable URL makes the method return without opening anything.
        val intent = try {
            if (url.startsWith("intent:")) {
                // Strip explicit targets so the intent can only reach browsable activities
                Intent.parseUri(url, Intent.URI_INTENT_SCHEME).apply {
                    // Clearing component and selector removes any explicit target named in the
                    // intent URI.
                    component = null
                    selector = null
                }
            } else {
                Intent(Intent.ACTION_VIEW, Uri.parse(url))
            }
        } catch (_: Exception) {
            return
        }
        // CATEGORY_BROWSABLE restricts resolution to activities that accept links from a browser.
        // NEW_TASK starts the target in its own task.
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // If no app can handle the intent, the exception is swallowed and the link is dropped.
        try {
            startActivity(intent)
        } catch (_: ActivityNotFoundException) {
        }
    }

    fun finishWithResult(result: LinkResult) {
        if (finished) return
        finished = true
        // The statics are read and cleared before the callback runs, so neither callback can be
        // invoked again from this activity.
        val callback = resultCallback
        resultCallback = null
        syncCallback = null
        callback?.invoke(result)
        finish()
    }

    override fun onBackPressed() {
        @Suppress("DEPRECATION")
        val wv = webView
        // Back moves through the WebView's history first and cancels the flow only when there is
        // none left.
        if (wv != null && wv.canGoBack()) {
            wv.goBack()
        } else {
            finishWithResult(LinkResultCancelled)
        }
    }

    override fun onPause() {
        super.onPause()
        @Suppress("DEPRECATION")
        webView?.onPause()
    }

    override fun onResume() {
        super.onResume()
        @Suppress("DEPRECATION")
        webView?.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Reports cancellation when the activity is finishing without a result already delivered.
        // A destroy for recreation is not finishing and reports nothing.
        if (isFinishing && !finished) {
            finished = true
            val callback = resultCallback
            resultCallback = null
            syncCallback = null
            callback?.invoke(LinkResultCancelled)
        }
        @Suppress("DEPRECATION")
        webView?.let { wv ->
            wv.stopLoading()
            wv.removeAllViews()
            wv.destroy()
        }
        webView = null
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Lays the WebView out again in place, which matters when the activity handles
        // configuration changes itself instead of being recreated.
        webView?.requestLayout()
    }
}
