/*
 * WebView client for popups: the popup's first navigation is given to the activity to open and the
 * popup is destroyed instead of loading it.
 */
package app.webview;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import co.gartelor.link.linking.webview.LinkingWebViewActivity;

public final class PopupWebViewClient extends WebViewClient {
    public final LinkingWebViewActivity activity;
    public final WebView webView;

    public PopupWebViewClient(LinkingWebViewActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        this.activity.openUrl(request.getUrl().toString());
        this.webView.destroy();
        // true keeps the destroyed popup from trying to load the URL itself.
        return true;
    }
}
