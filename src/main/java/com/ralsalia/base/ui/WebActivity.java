/*
 * Hosts one page in a WebView, taking url, title, push_id and app_id from the launching Intent.
 * onCreate inflates the layout and runs initViews, which adds a loading overlay, configures the
 * WebView and starts loading. Completion arrives through onPageFinished or chrome progress
 * reaching 80, and endLoading keeps only the first outcome per load, swapping the overlay for the
 * content or for an error with retry. Fullscreen video goes through a FullscreenChromeClient whose
 * callback moves the custom view into videoLayout and forces landscape. The back key walks WebView
 * history when it can, and otherwise leaves fullscreen before the activity closes. Subclasses
 * customise through empty hooks such as onViewsReady, onEndLoad and getLoadResultCode.
 */
package com.ralsalia.base.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.common.base.event.EventCenter;
import com.common.base.event.EventListener;
import com.common.base.log.Logger;
import com.common.base.net.NetworkMonitor;
import com.ralsalia.base.util.ResourceUtils;
import com.ralsalia.base.util.UrlConfig;
import com.ralsalia.base.widget.LoadingView;
import com.ralsalia.calendar.R;
import com.ralsalia.calendar.constellat.ConstellLoadView;
import com.ralsalia.calendar.helper.ActivityTracker;
import com.ralsalia.calendar.permission.PermissionCheckActivity;

import java.net.MalformedURLException;

public class WebActivity extends PermissionCheckActivity {
    protected WebView webView;
    protected LoadingView loadingView;
    protected String url;
    protected long pushId;
    protected int appId;
    private boolean loadingEnded;

    /**
     * Registered only after a successful endLoading; a LoadState event with code 0 then triggers
     * outputHtmlSource, and onDestroy unregisters it.
     */
    private EventListener<LoadState> loadEventListener = new EventListener<LoadState>() {
        @Override
        public void onEvent(LoadState event) {
            if (event.code == 0) {
                outputHtmlSource();
            }
        }
    };

    /**
     * 当网络状态变化时
     */
    @SuppressWarnings("rawtypes")
    private NetworkMonitor.NetworkListener networkListener = new NetworkMonitor.NetworkListener() {
        @Override
        public void onNetworkChanged(NetworkMonitor.NetworkState status) {
            // The else pairs with the inner if: for any reachable state, images are blocked when
            // checkNetwork returns false and unblocked otherwise, while an unreachable state
            // changes nothing.
            if (!status.equals(NetworkMonitor.NetworkState.NetworkNotReachable))
                if (!checkNetwork())
                    webView.getSettings().setBlockNetworkImage(true);
                else
                    webView.getSettings().setBlockNetworkImage(false);
        }
    };


    /**
     * 是否检查网络链接，如有必要覆盖此方法并返回false
     */
    public boolean checkNetwork() {
        // Refreshes the shared monitor as a side effect; a subclass returning false makes both
        // setupWebView and the network listener block network images.
        NetworkMonitor.getInstance().refreshState();
        return true;
    }

    /**
     * Runs at the start of each load that has a connection; empty here.
     */
    protected void checkPermissions() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must supply web_root, content_web, videoLayout and nonVideoLayout, which
        // initViews looks up.
        setContentView(R.layout.activity_web);
        initBaseViews();
        initViews();
    }

    /**
     * 初始化UI组件
     */
    private void initViews() {
        url = getIntent().getStringExtra("url");
        String title = getIntent().getStringExtra("title");
        // A missing push_id or app_id defaults to 0, and a missing title leaves an empty title.
        pushId = getIntent().getLongExtra("push_id", 0l);
        appId = getIntent().getIntExtra("app_id", 0);
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        } else {
            setTitle("");
        }
        // The overlay is centred in the web root and kept in a field so that endLoading and the
        // retry button can toggle it; retry simply reruns startLoading.
        RelativeLayout webRoot = (RelativeLayout) findView(R.id.web_root);
        LoadingView loadingView = createLoadingView();
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        webRoot.addView(loadingView, layoutParams);
        this.loadingView = loadingView;
        this.loadingView.setOnRetryClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoading();
            }
        });
        webView = (WebView) findView(R.id.content_web);
        videoLayout = (ViewGroup) findViewById(R.id.videoLayout);
        nonVideoLayout = findViewById(R.id.nonVideoLayout);
        // setupWebView needs this.loadingView already assigned, because it adds the progress bar
        // to it; onViewsReady then runs after the WebView is configured but before any load
        // starts.
        setupWebView(webView);
        onViewsReady();

        Logger.info(getClass().getSimpleName(), "url: %s", url);
        if (!TextUtils.isEmpty(url))
            startLoading();
        else {
            // With no url the overlay is hidden and the content shown directly, and about:blank
            // gives the WebView an empty page.
            nonVideoLayout.setVisibility(View.VISIBLE);
            this.loadingView.setVisibility(View.GONE);
            webView.loadUrl("about:blank");
        }
    }

    protected void onViewsReady() {
    }

    protected LoadingView createLoadingView() {
        return new ConstellLoadView(this);
    }

    /**
     * 开始加载
     */
    protected void startLoading() {
        Logger.info(getClass().getSimpleName(), "beginLoading");
        // Without a connection the load ends at once with -6 and shows the error state; otherwise
        // loadingEnded is reset so that the next endLoading call for this load takes effect.
        if (!NetworkMonitor.getInstance().isConnected()) {
            endLoading(-6);
        } else {
            checkPermissions();

            loadingEnded = false;
            this.loadingView.showLoading();
            webView.loadUrl(url);
        }
    }

    /**
     * Code passed to endLoading when the page finishes or progress reaches 80; the default 0 takes
     * the success path.
     */
    protected int getLoadResultCode() {
        return 0;
    }

    protected void onEndLoad(int err) {

    }

    /**
     * Reached from startLoading, onPageFinished, progress of 80 or more and a main-page error;
     * loadingEnded lets only the first call per load act. An err of 4097 returns without touching
     * that flag.
     */
    protected void endLoading(int err) {
        Logger.info(getClass().getSimpleName(), "endLoading err = %d", err);
        if (4097 == err) return;

        if (!loadingEnded) {
            loadingEnded = true;
            onEndLoad(err);
            // On success the overlay is hidden, the content shown, and only then does the activity
            // listen for LoadState events; any other code shows the error state and hides the
            // content.
            if (err == 0) {
                this.loadingView.showContent();
                this.loadingView.setVisibility(View.GONE);
                nonVideoLayout.setVisibility(View.VISIBLE);
                EventCenter.getInstance().register(LoadState.class, loadEventListener);
            } else {
                this.loadingView.showError();
                nonVideoLayout.setVisibility(View.INVISIBLE);
                loadingView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 设置WebView
     */
    @SuppressLint("JavascriptInterface")
    private void setupWebView(WebView webView) {
        // A 2 dp horizontal bar scaled 0 to 100, placed at the top of the loading overlay and
        // driven by the callback's onProgressChanged.
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        int progressBarHeight = ResourceUtils.dpToPx(this, 2.0F);
        progressBar.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, progressBarHeight, Gravity.TOP));
        progressBar.setMax(100);
        this.loadingView.addView(progressBar);
        // The override inflates web_loading_video and stores it on the client whenever the base
        // method returns null.
        fullscreenClient = new FullscreenChromeClient(this, fullscreenCallback) {
            @Override
            public View getVideoLoadingProgressView() {
                View progressView = super.getVideoLoadingProgressView();
                if (progressView == null) {
                    progressView = getLayoutInflater().inflate(R.layout.web_loading_video, null);
                    fullscreenClient.setLoadingView(progressView);
                }
                return progressView;
            }
        };

        webView.setVerticalScrollBarEnabled(true);
        WebSettings webSettings = webView.getSettings();
        // Pages use a wide viewport scaled to fit, with DOM storage on; from Lollipop, HTTP
        // subresources on HTTPS pages are refused.
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // 是否允许执行JS
        try {
            // An exception here is logged and setup goes on, but the steps after the one that
            // threw inside this block are skipped.
            webView.setWebChromeClient(fullscreenClient);
            webSettings.setJavaScriptEnabled(true);
            // the bridge only for the app's own https pages
            if (isTrustedPage(url)) webView.addJavascriptInterface(new JsBridge(this), "android");
        } catch (Exception e) {
            Logger.logException(e);
        }
        webView.setWebViewClient(new AppWebViewClient());

        // Initial image blocking follows the same rule as the network listener, which is added
        // last, after WebViewHelper and onWebViewReady have seen the configured view.
        if (!checkNetwork())
            webView.getSettings().setBlockNetworkImage(true);

        WebViewHelper.initWebView(this, webView);

        onWebViewReady(webView);

        NetworkMonitor.getInstance().addListener(networkListener);
    }

    protected void onWebViewReady(WebView webView) {
    }

    /**
     * An https page on the app's own schedule host, which serves the pages the app opens here.
     */
    private static boolean isTrustedPage(String url) {
        Uri page = Uri.parse(url == null ? "" : url);
        return "https".equalsIgnoreCase(page.getScheme())
                && Uri.parse(UrlConfig.getScheduleUrl()).getHost().equalsIgnoreCase(page.getHost());
    }

    private void outputHtmlSource() {
        // Acts only while ActivityTracker reports this activity as current and only for a real
        // url; the injected script calls window._VideoEnabledWebView.debugOutputSource with the
        // location and outerHTML when both that object and the html element exist, and does
        // nothing otherwise.
        if (ActivityTracker.getCurrentActivity() == this) {
            Logger.debug(getClass().getSimpleName(), "outputHtmlSource");
            if (!TextUtils.isEmpty(url) && !"about:blank".equals(url)) {
                if (webView == null) {
                    Logger.error(getClass().getSimpleName(), "webview not ready!");
                } else {
                    String commandMain = "javascript:(function(){";
                    String commandMain2html = "var html = document.getElementsByTagName('html')[0];";
                    String commandOutputData = "if(html && window._VideoEnabledWebView) window._VideoEnabledWebView.debugOutputSource(window.location.href, html.outerHTML);";
                    String commandEnd = "})()";
                    String code = commandMain + commandMain2html + commandOutputData + commandEnd;
                    webView.loadUrl(code);
                }
            } else {
                Logger.error(getClass().getSimpleName(), "no valid url to output");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Keeps the WebView's own pause state in step with the activity.
        if (webView != null) webView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (webView != null) webView.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back first leaves fullscreen video when one is showing; only when exitFullscreen returns
        // false, or there is no client, does the activity handle the press normally.
        if (fullscreenClient == null || !fullscreenClient.exitFullscreen()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Shared EventCenter and NetworkMonitor listeners come off first so their callbacks stop
        // reaching this activity; exitFullscreen still clears the client's flag, though the
        // callback returns early while the activity is finishing.
        EventCenter.getInstance().unregister(LoadState.class, loadEventListener);
        NetworkMonitor.getInstance().removeListener(networkListener);

        if (fullscreenClient != null) {
            fullscreenClient.exitFullscreen();
        }

        if (webView != null) {
            // The clients are detached before stopLoading and destroy so that late page or chrome
            // events do not call back into the activity; a failure in either call is only logged.
            webView.setWebViewClient(null);
            webView.setWebChromeClient(null);
            try {
                webView.stopLoading();
                webView.destroy();
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
    }

    /**
     * Routes every navigation itself and always returns true, so WebView never follows a link on
     * its own.
     */
    private class AppWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.debug(WebActivity.this.getClass().getSimpleName(), "shouldOverrideUrlLoading url=%s", url);
            String tmp = url.toLowerCase();
            if (tmp.startsWith("http://") || tmp.startsWith("https://")) {
                // the bridge only while on the app's own pages, and back with them
                if (isTrustedPage(url)) view.addJavascriptInterface(new JsBridge(WebActivity.this), "android");
                else view.removeJavascriptInterface("android");
                view.loadUrl(url);
            } else if (tmp.startsWith("file://") && !tmp.startsWith("file:///")) {
                url = url.replace("file:", "http:");
                view.removeJavascriptInterface("android");
                view.loadUrl(url);
            } else if ("about:blank".equals(tmp)) {
                view.loadUrl(url);
            } else {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Logger.info(WebActivity.this.getClass().getSimpleName(), "onPageStarted url = %s", url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Logger.info(WebActivity.this.getClass().getSimpleName(), "onPageFinished url = %s", url);
            // Ends loading with the subclass's result code; ignored if progress has already ended
            // this load.
            endLoading(getLoadResultCode());
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // SSL errors are left wholly to WebViewHelper.
            WebViewHelper.onReceivedSslError(WebActivity.this, view, handler, error);
        }

        @SuppressLint("NewApi")
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Logger.warn(WebActivity.this.getClass().getSimpleName(), "errorCode: %d, description: %s, failingUrl: %s", errorCode, description, failingUrl);
            // Only an error on the activity's own url, compared ignoring case, fails the load with
            // -4; errors for other URLs are only logged.
            if (url.equalsIgnoreCase(failingUrl))
                endLoading(-4);
        }

        @Override
        public void onFormResubmission(WebView view, Message dontResend, Message resend) {
            // Form resubmission always goes ahead without asking the user.
            resend.sendToTarget();
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            Logger.debug(WebActivity.this.getClass().getSimpleName(), "shouldInterceptRequest url:%s", url);
            try {
                // A MalformedURLException is logged and null is returned, which lets WebView load
                // the resource itself.
                return WebViewHelper.interceptRequest(view, url);
            } catch (MalformedURLException e) {
                Logger.logException(e);
            }
            return null;
        }

    }

    private ViewGroup videoLayout;
    private View nonVideoLayout;
    private ProgressBar progressBar;
    int originalOrientation; // 进入全屏时屏幕方向
    private FullscreenChromeClient fullscreenClient;

    protected void onFullscreenEntered() {

    }

    protected void onFullscreenExited() {

    }

    /**
     * customViewCallback and fullscreenView are set together on entry and cleared on exit, and a
     * non-null fullscreenView marks a video already being shown.
     */
    private FullscreenChromeClient.FullscreenCallback fullscreenCallback = new FullscreenChromeClient.FullscreenCallback() {

        private WebChromeClient.CustomViewCallback customViewCallback;
        private FrameLayout fullscreenView;
        @Override
        public void onExitFullscreen() {
            if (WebActivity.this.isFinishing())
                return;

            // Restores the orientation saved on entry, then hides and drops the custom view, tells
            // WebView it is hidden, and empties videoLayout, which also removes the title bar.
            setRequestedOrientation(originalOrientation);
            if (fullscreenView != null) {
                fullscreenView.setVisibility(View.GONE);
                fullscreenView = null;
            }
            if (customViewCallback != null) {
                customViewCallback.onCustomViewHidden();
                customViewCallback = null;
            }
            if (videoLayout != null) {
                videoLayout.removeAllViews();
                videoLayout.setVisibility(View.GONE);
            }
            if (nonVideoLayout != null) {
                nonVideoLayout.setVisibility(View.VISIBLE);
            }

            onFullscreenExited();
        }

        @Override
        public void onEnterFullscreen(View view, WebChromeClient.CustomViewCallback callback) {
            if (WebActivity.this.isFinishing())
                return;

            // A second show request while a video is displayed is refused by hiding the new view
            // at once, and a view that is not a FrameLayout is ignored; FullscreenChromeClient
            // still sets its flag after these early returns.
            if (fullscreenView != null && callback != null) {
                callback.onCustomViewHidden();
                return;
            }

            if (!(view instanceof FrameLayout)) return;

            // Saved so that onExitFullscreen can restore it after the forced landscape below.
            originalOrientation = getRequestedOrientation();
            customViewCallback = callback;
            fullscreenView = (FrameLayout) view;
            if (nonVideoLayout != null) {
                nonVideoLayout.setVisibility(View.GONE);
            }
            if (videoLayout != null) {
                // 最上面播放界面
                videoLayout.addView(fullscreenView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // 顶部resTitleBar层
                View resTitleBarView = getLayoutInflater().inflate(R.layout.web_video_fullscreen_title, null);
                // The title bar's back icon goes through exitFullscreen, so the client's flag is
                // cleared along with this teardown.
                resTitleBarView.findViewById(R.id.video_back_iv).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        fullscreenClient.exitFullscreen();
                    }
                });
                TextView videoTitleTV = (TextView) resTitleBarView.findViewById(R.id.video_title_tv);
                videoTitleTV.setText(WebActivity.this.getTitle());
                videoLayout.addView(resTitleBarView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                videoLayout.setVisibility(View.VISIBLE);
            }
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            onFullscreenEntered();
        }

        @Override
        public void onProgressChanged(WebView view, int progress) {
            Logger.info(WebActivity.this.getClass().getSimpleName(), "onProgressChanged progress:%d", progress);
            // Progress of 100 hides the bar and anything lower shows it at that value; from 80 the
            // load counts as done, so a progress of 85 ends it early and the later onPageFinished
            // is ignored.
            if (progress >= 100)
                progressBar.setVisibility(View.GONE);
            else {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(progress);
            }
            if (progress >= 80)
                endLoading(getLoadResultCode());
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            Logger.info(WebActivity.this.getClass().getSimpleName(), "onReceivedTitle title:%s", title);
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            // Returning false leaves JS prompts to WebView's default handling.
            return false;
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While WebView has history, back goes back a page and consumes the key; only with no
        // history does default key handling lead on to onBackPressed and its fullscreen exit.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }

    int hiddenVisibility = View.GONE;

}
