/*
 * Checks the AndroidApp bridge that MainActivity registers on its WebView: keeping and clearing
 * the login, starting the waiter service for a menu, ringing and silencing the alarm, toasts and
 * the native-app flag. The bridge is taken from the WebView's registered interfaces, so it is the
 * same object the page calls.
 */
package com.dornezo.garson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The AndroidApp object that MainActivity hands to the dashboard page. */
@RunWith(RobolectricTestRunner.class)
public class WebAppInterfaceTest {

    private MainActivity activity;
    private WebAppInterface bridge;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = (WebAppInterface) shadowOf((WebView) activity.findViewById(R.id.webView))
            .getJavascriptInterface("AndroidApp");
        prefs = activity.getSharedPreferences("k360_garson_prefs", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        AlarmHelper.stopAlarm();
    }

    @Test
    public void keepsTheLoginUntilCleared() throws Exception {
        // Values are trimmed, and a blank username or an empty password is ignored, so the first
        // pair stays saved.
        bridge.saveCredentials("  ayse ", " 1234 ");
        bridge.saveCredentials(" ", "5678");
        bridge.saveCredentials("ali", "");
        assertTrue(bridge.hasSavedCredentials());
        assertEquals("ayse", bridge.getSavedUsername());
        assertEquals("1234", bridge.getSavedPassword());
        // What the page's scripts, in any frame, can call hands the saved login to none of them.
        for (Method method : WebAppInterface.class.getMethods()) {
            if (method.isAnnotationPresent(JavascriptInterface.class) && method.getParameterCount() == 0) {
                Object answer = method.invoke(bridge);
                assertFalse(method.getName(), "ayse".equals(answer) || "1234".equals(answer));
            }
        }

        // After clearing, both getters answer with an empty string.
        bridge.clearCredentials();
        assertFalse(bridge.hasSavedCredentials());
        assertEquals("", bridge.getSavedUsername());
        assertEquals("", bridge.getSavedPassword());
    }

    @Test
    public void startsTheServiceForAMenu() {
        // Clears any service starts already recorded, so the checks below see only what
        // startWaiterService does.
        shadowOf(activity.getApplication()).clearStartedServices();
        // Menu id 0 starts no service and saves nothing.
        bridge.startWaiterService(0);
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
        assertFalse(prefs.contains("active_menu_id"));

        // Id 12 is saved as active_menu_id and passed to WaiterBackgroundService as the menu_id
        // extra.
        bridge.startWaiterService(12);
        assertEquals(12, prefs.getInt("active_menu_id", 0));
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(WaiterBackgroundService.class.getName(), started.getComponent().getClassName());
        assertEquals(12, started.getIntExtra("menu_id", 0));
    }

    @Test
    public void ringsSilencesAndTalksToThePage() {
        TestSupport.soundPlays();
        // An empty tables string still rings the alarm.
        bridge.triggerAlarm("", 2);
        assertTrue(AlarmHelper.isRinging());
        bridge.stopAlarm();
        assertFalse(AlarmHelper.isRinging());

        bridge.showToast("Masa 5 alındı");
        assertEquals("Masa 5 alındı", ShadowToast.getTextOfLatestToast());
        assertTrue(bridge.isNativeApp());
    }
}
