/*
 * Object exposed to page JavaScript that lets the page close the linking activity or trigger the
 * static sync callback.
 */
package app.webview;

import android.webkit.JavascriptInterface;

import co.gartelor.link.linking.webview.LinkingWebViewActivity;

import lifecycle.Callback;

public final class WebViewBridge {
    public final LinkingWebViewActivity activity;

    public WebViewBridge(LinkingWebViewActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public final void closeWindow() {
        LinkingWebViewActivity activity = this.activity;
        // JavascriptInterface calls arrive off the UI thread, so finishing the activity is posted
        // to the UI thread.
        activity.runOnUiThread(() -> activity.finishWithResult(LinkCloseAction.INSTANCE));
    }

    @JavascriptInterface
    public final void syncLink() {
        // The static callback may be unset, in which case the call does nothing; when set, it runs
        // on the calling thread.
        Callback sync = LinkingWebViewActivity.syncCallback;
        if (sync != null) sync.invoke();
    }
}
