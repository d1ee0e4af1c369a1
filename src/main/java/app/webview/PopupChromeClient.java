/*
 * Chrome client that answers page requests to open a new window with a fresh popup WebView whose
 * client forwards the popup's navigation to the activity.
 */
package app.webview;

import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import co.gartelor.link.linking.webview.LinkingWebViewActivity;

public final class PopupChromeClient extends WebChromeClient {
    public final LinkingWebViewActivity activity;

    public PopupChromeClient(LinkingWebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        WebView popup = new WebView(view.getContext());
        popup.setWebViewClient(new PopupWebViewClient(this.activity, popup));
        ((WebView.WebViewTransport) resultMsg.obj).setWebView(popup);
        // Sending the message hands the popup to the requesting WebView; returning true reports
        // that a window was created.
        resultMsg.sendToTarget();
        return true;
    }
}
