package app.webview

import java.net.URI

/** Only https pages on an allowed domain (or its www. form) load in the linking WebView. */
object UrlFilter {
    @JvmStatic
    fun isAllowed(url: String): Boolean {
        val uri = runCatching { URI(url) }.getOrNull() ?: return false
        val host = uri.host?.lowercase() ?: return false
        return uri.scheme.equals("https", ignoreCase = true) && AllowedDomains.domains.any { host == it || host == "www.$it" }
    }
}
