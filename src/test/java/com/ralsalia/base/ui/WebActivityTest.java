/*
 * Runs WebActivity under Robolectric with the shadow WebView, calling its WebViewClient and
 * WebChromeClient callbacks by hand in place of a real page load. start() builds the activity with
 * a url extra through create, start and resume. The loading view holds the loading layout, the
 * error layout and a progress bar at indices 0, 1 and 2. Tests check which of these is visible,
 * which url was last loaded, whether the JavaScript interface named "android" is attached, and how
 * links and the back key are handled.
 */
package com.ralsalia.base.ui;

import static com.ralsalia.calendar.testing.TestSupport.setField;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.common.base.net.NetworkMonitor;
import com.ralsalia.calendar.R;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowWebView;

import java.util.Locale;

import standin.StandInServer;

/** The web page: loading, content, error and retry, the JS bridge, links and back. */
@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    /**
     * An https page on the service's host, which the tests expect to receive the bridge.
     */
    private static final String URL = "https://schedule.service.example/fortune/1";
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        // Started for the class, and the instance is not kept.
        StandInServer.start();
    }

    @Before
    public void setUp() throws Exception {
        // the loading view bounces until the load ends: frames come only as the clock moves
        ShadowChoreographer.setPaused(true);
        // the network sensor of this test's app, as the start-up registers it
        setField(NetworkMonitor.getInstance(), "context", null);
        // Binds the monitor to this test's app, so the activity's online check reads this app's
        // connectivity shadow.
        NetworkMonitor.getInstance().registerNetworkSensor(app);
    }

    private WebActivity start() {
        return start(URL);
    }

    private WebActivity start(String url) {
        // setup() takes the activity through create, start, postCreate, resume and visible, so the
        // page load starts within start().
        return Robolectric.buildActivity(WebActivity.class, new Intent(app, WebActivity.class).putExtra("url", url)).setup().get();
    }

    /** The loading view's loading (0) or error (1) layout; its progress bar comes third. */
    private static View part(WebActivity activity, int index) {
        return activity.loadingView.getChildAt(index);
    }

    @Test
    public void pageLoadsThenShowsItsContentAnswersTheBridgeAndFollowsLinks() {
        WebActivity activity = start();
        WebView webView = activity.findViewById(R.id.content_web);
        ShadowWebView web = shadowOf(webView);
        // The url extra is loaded during start.
        assertEquals(URL, web.getLastLoadedUrl());
        // The loading layout shows until the page finishes.
        assertEquals(View.VISIBLE, part(activity, 0).getVisibility());

        // Progress reported by the chrome client is copied to the bar, and the loading view stays
        // visible.
        web.getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(40, ((ProgressBar) activity.loadingView.getChildAt(2)).getProgress());
        assertEquals(View.VISIBLE, activity.loadingView.getVisibility());
        // Finishing the page hides the loading view and shows the content layout.
        web.getWebViewClient().onPageFinished(webView, URL);
        // Adds a history entry so that a later back key has a page to go back to.
        web.pushEntryToHistory(URL);
        assertEquals(View.GONE, activity.loadingView.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nonVideoLayout).getVisibility());

        Locale.setDefault(Locale.FRANCE);
        // The bridge reports the language code of the default locale at call time, "fr" here.
        assertEquals("fr", ((JsBridge) web.getJavascriptInterface("android")).getSystemLanguage());

        // a web link stays in the page, another scheme goes to the app that views it
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(webView, "https://schedule.service.example/fortune/2"));
        assertEquals("https://schedule.service.example/fortune/2", web.getLastLoadedUrl());
        web.pushEntryToHistory(web.getLastLoadedUrl());
        // A mailto link is handed to an ACTION_VIEW intent with the link as its data.
        web.getWebViewClient().shouldOverrideUrlLoading(webView, "mailto:stars@example.com");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("mailto:stars@example.com", view.getDataString());

        // back: the page before; with no history left the key is the screen's, and back closes it
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The shadow holds two entries, so the first back key calls goBack and is consumed.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, web.getGoBackInvocations());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // With no earlier page left, goBack is not called again.
        assertEquals(1, web.getGoBackInvocations());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void offlineShowsTheErrorAndRetryLoadsAgain() {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Kept so the network can be restored before the retry.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        WebActivity activity = start();
        WebView webView = activity.findViewById(R.id.content_web);
        // Offline, the activity loads nothing and shows the error layout instead.
        assertNull(shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, part(activity, 1).getVisibility());
        // The content stays invisible while the error is shown.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.nonVideoLayout).getVisibility());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Clicking the error layout checks the network again and, now online, loads the url and
        // shows the loading layout.
        part(activity, 1).performClick();
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, part(activity, 0).getVisibility());

        // the page itself failing shows the error again
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "host lookup", URL);
        // Error -2 from the page client switches back to the error layout.
        assertEquals(View.VISIBLE, part(activity, 1).getVisibility());
    }

    @Test
    public void onlyTheAppsOwnHttpsPagesGetTheBridge() {
        WebView webView = start().findViewById(R.id.content_web);
        ShadowWebView web = shadowOf(webView);
        // a link to another site loads in place, without the bridge
        web.getWebViewClient().shouldOverrideUrlLoading(webView, "http://news.example/today");
        assertEquals("http://news.example/today", web.getLastLoadedUrl());
        assertNull(web.getJavascriptInterface("android"));
        // Returning to the app's https page attaches the bridge.
        web.getWebViewClient().shouldOverrideUrlLoading(webView, URL);
        assertNotNull(web.getJavascriptInterface("android"));

        // Plain http on the app's own host gets no bridge either, so both scheme and host count.
        WebView plain = start("http://schedule.service.example/fortune/1").findViewById(R.id.content_web);
        assertNull(shadowOf(plain).getJavascriptInterface("android"));
    }

    @Test
    public void securePagesLoadNoPlainHttpParts() {
        WebView webView = start().findViewById(R.id.content_web);
        // The settings forbid mixed content, so https pages load no plain http parts.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
    }
}
