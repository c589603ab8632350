/*
 * Drives MainActivity's WebViewClient, WebChromeClient, pull-to-refresh, error view, script
 * injection, call banner, back handling and permission prompts by calling them directly through
 * Robolectric shadows, with no page really loaded. setUp builds and resumes a fresh activity for
 * each test and keeps its controller so that a test can pause and resume it. tearDown stops the
 * static alarm.
 */
package com.dornezo.garson;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Pages under this https base are the app's own and stay in the WebView.
     */
    private static final String APP_URL = "https://qrmenu.example/dashboard/garson/";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private ShadowWebView web;
    private SwipeRefreshLayout swipeRefresh;

    @Before
    public void setUp() {
        // setup() runs create, start and resume and makes the activity visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
        web = shadowOf(webView);
        swipeRefresh = activity.findViewById(R.id.swipeRefresh);
    }

    @After
    public void tearDown() {
        AlarmHelper.stopAlarm();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    /** A request as the WebView hands it to its client. */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        // Only the URL and the main-frame flag vary; the other answers are fixed as a tapped GET
        // with no headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void keepsTheAppsHttpsLinksAndOpensOthersOutside() {
        WebViewClient client = web.getWebViewClient();
        // onCreate has already started the battery-settings activity, so clearing first leaves
        // only what the client itself opens.
        shadowOf(activity).clearNextStartedActivities();

        // false means the WebView loads the link itself, and no outside activity is started.
        assertFalse(client.shouldOverrideUrlLoading(webView, request(APP_URL + "masalar", true)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Another host, plain http on the app's own host and a tel: link each return true and open
        // ACTION_VIEW carrying the same URL, so only https links under the app base stay inside.
        for (String url : new String[] {"https://example.org/menu", "http://qrmenu.example/", "tel:+905551112233"}) {
            assertTrue(url, client.shouldOverrideUrlLoading(webView, request(url, true)));
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(url, opened.getDataString());
        }
    }

    @Test
    public void showsProgressAndReloadsOnPull() throws Exception {
        ProgressBar progressBar = activity.findViewById(R.id.progressBar);
        // Below 100 the bar is shown and follows the progress value.
        web.getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        assertEquals(40, progressBar.getProgress());

        swipeRefresh.setRefreshing(true);
        // Reaching 100 hides the bar and also ends a pull-to-refresh spinner.
        web.getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, progressBar.getVisibility());
        assertFalse(swipeRefresh.isRefreshing());

        // The listener that a pull to refresh calls.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        int reloads = web.getReloadInvocations();
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipeRefresh)).onRefresh();
        // The activity's refresh listener reloads the WebView exactly once.
        assertEquals(reloads + 1, web.getReloadInvocations());
    }

    @Test
    public void showsMainFrameErrorsAndRetries() {
        WebViewClient client = web.getWebViewClient();
        swipeRefresh.setRefreshing(true);
        // A failing subresource (not the main frame) is ignored: the error view stays hidden and
        // the spinner keeps running. The null error object must also be tolerated.
        client.onReceivedError(webView, request(APP_URL + "logo.png", false), null);
        assertEquals(View.GONE, visibility(R.id.errorView));
        assertTrue(swipeRefresh.isRefreshing());

        // A main-frame failure shows the error view and stops the spinner.
        client.onReceivedError(webView, request(APP_URL, true), null);
        assertEquals(View.VISIBLE, visibility(R.id.errorView));
        assertFalse(swipeRefresh.isRefreshing());

        int reloads = web.getReloadInvocations();
        // Retry hides the error view and reloads once.
        activity.findViewById(R.id.btnRetry).performClick();
        assertEquals(View.GONE, visibility(R.id.errorView));
        assertEquals(reloads + 1, web.getReloadInvocations());

        client.onReceivedError(webView, request(APP_URL, true), null);
        // A new page start hides an error view left from the previous load.
        client.onPageStarted(webView, APP_URL, null);
        assertEquals(View.GONE, visibility(R.id.errorView));
    }

    @Test
    public void injectsThePageScriptWhenAPageFinishes() {
        ((WebAppInterface) web.getJavascriptInterface("AndroidApp")).saveCredentials("ayse", "1234");
        swipeRefresh.setRefreshing(true);
        web.getWebViewClient().onPageFinished(webView, APP_URL);

        assertFalse(swipeRefresh.isRefreshing());
        String script = web.getLastEvaluatedJavascript();
        // The script must wire up the bridge calls, hook XMLHttpRequest.open, and carry the saved
        // login as JavaScript string literals.
        for (String call : new String[] {"AndroidApp.startWaiterService(", "AndroidApp.stopAlarm()",
                "XMLHttpRequest.prototype.open", "AndroidApp.triggerAlarm(", "AndroidApp.saveCredentials(",
                "var savedUser = \"ayse\";", "var savedPass = \"1234\";"}) {
            assertTrue(call, script.contains(call));
        }

        // The saved login goes to the app's own pages only.
        web.getWebViewClient().onPageFinished(webView, "https://example.org/giris.php");
        assertFalse(web.getLastEvaluatedJavascript().contains("1234"));
    }

    @Test
    public void showsTheCallBannerWhileTheAlarmRings() {
        TestSupport.soundPlays();
        TextView bannerText = activity.findViewById(R.id.alarmBannerText);
        // The activity's NEW_CALL receiver runs on the main looper, so the looper is idled before
        // the banner is checked.
        activity.sendBroadcast(new Intent("com.dornezo.garson.NEW_CALL")
            .putExtra("tables", "Masa 3, Masa 4").putExtra("count", 2));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, visibility(R.id.alarmBanner));
        // The banner text is built from the tables extra followed by the count extra.
        assertEquals("🚨 Masa 3, Masa 4 garson çağırıyor (2 çağrı)!", bannerText.getText().toString());

        AlarmHelper.startAlarm(activity, "Masa 3, Masa 4");
        // The stop button silences AlarmHelper and hides the banner together.
        activity.findViewById(R.id.btnStopAlarm).performClick();
        assertFalse(AlarmHelper.isRinging());
        assertEquals(View.GONE, visibility(R.id.alarmBanner));

        AlarmHelper.startAlarm(activity, "Masa 3");
        // On resume the banner follows AlarmHelper.isRinging alone: it is shown after a startAlarm
        // with no broadcast, and hidden once the alarm is stopped.
        controller.pause().resume();
        assertEquals(View.VISIBLE, visibility(R.id.alarmBanner));
        AlarmHelper.stopAlarm();
        controller.pause().resume();
        assertEquals(View.GONE, visibility(R.id.alarmBanner));
    }

    @Test
    public void backGoesBackInTheWebViewThenLeaves() {
        web.pushEntryToHistory(APP_URL);
        // Two history entries make canGoBack true for the first back press.
        web.pushEntryToHistory(APP_URL + "masalar");
        // With history, back goes back in the WebView once and keeps the activity open.
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // With no earlier entry left, back finishes the activity instead of calling goBack again.
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void asksForNotificationsAndBatteryOnlyWhileMissing() {
        ShadowActivity started = shadowOf(activity);
        // A fresh activity with nothing granted asks for POST_NOTIFICATIONS and opens the
        // battery-optimization request for its own package.
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
            started.getLastRequestedPermission().requestedPermissions);
        Intent battery = started.getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals("package:com.dornezo.garson", battery.getDataString());
        started.clearNextStartedActivities();

        // With the permission granted and the package already exempt, a new activity asks for
        // neither.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(activity.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations("com.dornezo.garson", true);
        ShadowActivity again = shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertNull(again.getLastRequestedPermission());
        assertNull(again.getNextStartedActivity());
    }
}
