package com.ralsalia.base.ui;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.net.MalformedURLException;

/**
 * What the app's web screens share: the web view's set-up, the answer to certificate errors and
 * the request hook.
 */
public class WebViewHelper {

    /**
     * Lets the web view's contents be inspected only in a debuggable build.
     */
    public static void initWebView(Activity activity, WebView webView) {
        WebView.setWebContentsDebuggingEnabled((activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    }

    /**
     * A page with a certificate error is not loaded.
     */
    public static void onReceivedSslError(Activity activity, WebView view, SslErrorHandler handler, SslError error) {
        handler.cancel();
    }

    /**
     * Every request goes to the network as asked: no response is substituted.
     */
    public static WebResourceResponse interceptRequest(WebView view, String url) throws MalformedURLException {
        return null;
    }
}
