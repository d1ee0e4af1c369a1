package app.webview;

import android.os.Message;
import android.webkit.WebChromeClient;

import co.gartelor.link.linking.webview.LinkingWebViewActivity;

public final class PopupChromeClient extends WebChromeClient {
    public final LinkingWebViewActivity activity;

    public PopupChromeClient(LinkingWebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onCreateWindow(android.webkit.WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        android.webkit.WebView popup = new android.webkit.WebView(view.getContext());
        popup.setWebViewClient(new PopupWebViewClient(this.activity, popup));
        ((android.webkit.WebView.WebViewTransport) resultMsg.obj).setWebView(popup);
        // Returning true without sending the message would leave the page's window request
        // unanswered.
        resultMsg.sendToTarget();
        return true;
    }
}
