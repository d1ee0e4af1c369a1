/*
 * WebView client that keeps in-WebView navigation on allowed URLs and loads them with extra
 * headers, sending every other URL to the activity. A main-frame load error ends the activity with
 * a failed result carrying the error description.
 */
package app.webview;

import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import co.gartelor.link.linking.webview.LinkingWebViewActivity;

import java.util.LinkedHashSet;
import java.util.Map;

public final class LinkingWebViewClient extends WebViewClient {
    public final LinkingWebViewActivity activity;
    public final Map extraHeaders;
    /**
     * URLs reloaded with the extra headers and awaiting their next override call; entries are
     * removed on that call.
     */
    public final LinkedHashSet loadedUrls;

    public LinkingWebViewClient(LinkingWebViewActivity activity, Map extraHeaders) {
        this.activity = activity;
        this.extraHeaders = extraHeaders;
        this.loadedUrls = new LinkedHashSet();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        // URLs that UrlFilter rejects are opened by the activity instead, and true stops the
        // WebView from loading them.
        if (!UrlFilter.isAllowed(url)) {
            this.activity.openUrl(url);
            return true;
        } else if (loadedUrls.remove(url)) {
            // Second pass of a URL already reloaded with the extra headers
            return false;
        } else {
            // Recorded so that the next override call for the same URL reaches the remove branch
            // and is allowed through, which also clears the entry.
            loadedUrls.add(url);
            view.loadUrl(url, extraHeaders);
            return true;
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Errors on sub-resources such as images or scripts are ignored; only a failed page load
        // ends the activity.
        if (request.isForMainFrame()) {
            LinkingWebViewActivity activity = this.activity;
            activity.runOnUiThread(() -> {
                CharSequence desc = error.getDescription();
                // Falls back to fixed text when the WebView gives no description.
                String description = desc != null ? desc.toString() : "WebView error";
                activity.finishWithResult(new LinkResultFailed(description));
            });
        }
    }
}
