/*
 * Runs WaiterBackgroundService against a local HTTPS MenuService and checks the polling rules.
 * These are: the foreground start, one alarm and NEW_CALL broadcast per new call id, silence when
 * no calls are left or on the stop action, the fallback to the saved menu id, and nothing rung on
 * an unsuccessful or non-JSON answer. Each test starts the service through start(), and tearDown
 * destroys it unless the test already did.
 */
package com.dornezo.garson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.Map;

import menuservice.MenuService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

/** The rules the waiter-call polling rests on; the whole flow end to end is AppStartTest's. */
@RunWith(RobolectricTestRunner.class)
public class WaiterBackgroundServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
    /**
     * Set to null by a test that destroys the service itself, so that tearDown does not destroy it
     * a second time.
     */
    private ServiceController<WaiterBackgroundService> service;

    @Before
    public void setUp() {
        // Every test may ring, and the shadow MediaPlayer plays only sources it has been told
        // about.
        TestSupport.soundPlays();
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        AlarmHelper.stopAlarm();
    }

    private void start(Intent intent) {
        service = Robolectric.buildService(WaiterBackgroundService.class, intent).create().startCommand(0, 1);
    }

    private int newCallBroadcasts() {
        return TestSupport.newCallBroadcasts(app).size();
    }

    @Test
    public void ringsOncePerCallAndStopsWhenNoneAreLeft() throws Exception {
        try (MenuService menuService = new MenuService()) {
            menuService.addCall(3, "1", "5");
            start(new Intent().putExtra("menu_id", 3));
            // Starting makes the service go foreground with its own notification id on this
            // channel.
            assertEquals(WaiterBackgroundService.FG_NOTIFICATION_ID, shadowOf(service.get()).getLastForegroundNotificationId());
            assertEquals("k360_waiter_foreground", shadowOf(service.get()).getLastForegroundNotification().getChannelId());
            TestSupport.awaitPolls(menuService, 1);
            assertTrue(AlarmHelper.isRinging());
            assertEquals(1, newCallBroadcasts());

            // The second poll answers the same call id and no new broadcast follows, so ids that
            // have already rung are remembered.
            TestSupport.awaitPolls(menuService, 2); // the same call again
            assertEquals(1, newCallBroadcasts());

            menuService.removeCall(3, "1");
            // An empty call list stops the alarm.
            TestSupport.awaitPolls(menuService, 3);
            assertFalse(AlarmHelper.isRinging());

            // Once id 1 has been missing from an answer, it counts as new again: the alarm rings
            // and a second broadcast goes out.
            menuService.addCall(3, "1", "5"); // forgotten once gone: rings anew
            TestSupport.awaitPolls(menuService, 4);
            assertTrue(AlarmHelper.isRinging());
            assertEquals(2, newCallBroadcasts());

            // Destroy silences the alarm and releases the service's wake lock.
            service.destroy();
            service = null;
            assertFalse(AlarmHelper.isRinging());
            assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        }
    }

    @Test
    public void pollsTheSavedMenuAndSusturSilences() throws Exception {
        // commit writes synchronously, so the service, started without a menu_id extra, finds menu
        // 4 saved.
        app.getSharedPreferences("k360_garson_prefs", Context.MODE_PRIVATE).edit().putInt("active_menu_id", 4).commit();
        try (MenuService menuService = new MenuService()) {
            menuService.addCall(4, "9", "2");
            start(new Intent());
            TestSupport.awaitPolls(menuService, 1);
            assertEquals("4", menuService.received().get(0).form().get("menu_id"));
            assertTrue(AlarmHelper.isRinging());
            assertNotNull(notifications.getNotification(WaiterBackgroundService.ALARM_NOTIFICATION_ID));

            // The stop action arrives as a later start command (start id 2) to the running
            // service; it stops the alarm and cancels the alarm notification.
            service.withIntent(new Intent(WaiterBackgroundService.ACTION_STOP_ALARM)).startCommand(0, 2);
            assertFalse(AlarmHelper.isRinging());
            assertNull(notifications.getNotification(WaiterBackgroundService.ALARM_NOTIFICATION_ID));
        }
    }

    @Test
    public void ringsNothingOnAFailedOrBrokenAnswer() throws Exception {
        // The first request gets success false even though a call is listed, and later requests
        // get HTML. Waiting for two polls makes sure both kinds were handled and neither rang.
        try (MenuService menuService = new MenuService() {
            @Override
            protected synchronized String answer(Map<String, String> form) {
                return received().isEmpty()
                    ? "{\"success\":false,\"calls\":[{\"id\":\"1\",\"table_number\":\"5\"}]}"
                    : "<html>Bakımda</html>";
            }
        }) {
            start(new Intent().putExtra("menu_id", 3));
            TestSupport.awaitPolls(menuService, 2);
            assertFalse(AlarmHelper.isRinging());
            assertEquals(0, newCallBroadcasts());
        }
    }
}
