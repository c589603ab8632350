/*
 * Launches MainActivity through the package's launcher intent and checks the WebView it sets up,
 * then runs the whole call flow. The page bridge starts the service, and the service polls a local
 * HTTPS MenuService with the WebView's cookie. The answer must then ring the alarm, post the alarm
 * notification, broadcast NEW_CALL and show the banner.
 */
package com.dornezo.garson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.stream.Collectors;

import menuservice.MenuService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWebView;

/** The start: the app launched as the launcher does, then run whole with the menu service stand-in up. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        AlarmHelper.stopAlarm();
    }

    private MainActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails if the manifest's launcher entry stops pointing at MainActivity; setup() then
        // takes the activity through create, start and resume.
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    @Test
    public void launchesTheDashboard() {
        MainActivity activity = launch();

        assertTrue(activity.findViewById(R.id.swipeRefresh) instanceof SwipeRefreshLayout);
        WebView webView = activity.findViewById(R.id.webView);
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.getUserAgentString().endsWith(" QrMenuGarsonApp/1.0"));
        ShadowWebView web = shadowOf(webView);
        assertTrue(web.getJavascriptInterface("AndroidApp") instanceof WebAppInterface);
        assertEquals("https://qrmenu.example/dashboard/garson/", web.getLastLoadedUrl());
        assertEquals(View.GONE, activity.findViewById(R.id.alarmBanner).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.errorView).getVisibility());
    }

    @Test
    public void runsWholeWithTheMenuService() throws Exception {
        TestSupport.soundPlays();
        // Closing the server through try-with-resources frees port 443 for the next test that
        // binds it.
        try (MenuService menuService = new MenuService()) {
            // The cookie goes into the WebView's CookieManager, and the check on the poll's Cookie
            // header shows that the service reads it from there.
            CookieManager.getInstance().setCookie("https://menu-service.example/", "PHPSESSID=garson7");
            menuService.addCall(7, "41", "5");
            // Menu 8's call must never reach the app: only menu 7 is polled, so the broadcasts
            // below hold table 5 alone.
            menuService.addCall(8, "42", "9"); // another branch's call
            MainActivity activity = launch();

            // The dashboard page starts the service through the bridge; the system then runs it.
            WebAppInterface page = (WebAppInterface) shadowOf((WebView) activity.findViewById(R.id.webView))
                .getJavascriptInterface("AndroidApp");
            page.startWaiterService(7);
            // Robolectric only records startService, so the service is built from that recorded
            // intent and given one start command with start id 1.
            ServiceController<WaiterBackgroundService> service = Robolectric
                .buildService(WaiterBackgroundService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
            // Waits for one answered request and for the HTTP callback to return, then drains the
            // main looper so the broadcast reaches the activity.
            TestSupport.awaitPolls(menuService, 1);

            MenuService.Received poll = menuService.received().get(0);
            assertEquals("get_waiter_calls_for_branch", poll.form().get("action"));
            assertEquals("7", poll.form().get("menu_id"));
            assertTrue(poll.cookie().contains("PHPSESSID=garson7"));
            assertTrue(AlarmHelper.isRinging());
            NotificationManager nm = app.getSystemService(NotificationManager.class);
            assertNotNull(shadowOf(nm).getNotification(WaiterBackgroundService.ALARM_NOTIFICATION_ID));
            // Each NEW_CALL broadcast becomes "tables count"; one call at table 5 gives exactly
            // one entry, and a duplicate broadcast would add a "; " part.
            assertEquals("Masa 5 1", TestSupport.newCallBroadcasts(app).stream()
                .map(i -> i.getStringExtra("tables") + " " + i.getIntExtra("count", 0))
                .collect(Collectors.joining("; ")));
            TextView banner = activity.findViewById(R.id.alarmBannerText);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.alarmBanner).getVisibility());
            assertEquals("🚨 Masa 5 garson çağırıyor (1 çağrı)!", banner.getText().toString());
            System.out.println("Banner: " + banner.getText());
            // Destroying the service before the server closes ends its polling; the service tests
            // show that destroy also silences the alarm.
            service.destroy();
        }
    }
}
