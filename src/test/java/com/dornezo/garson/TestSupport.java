package com.dornezo.garson;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import menuservice.MenuService;

import org.robolectric.shadows.ShadowMediaPlayer;

/** What the tests share: a sound Robolectric's MediaPlayer can play, the call broadcasts, and waiting for the service's polls. */
final class TestSupport {

    private TestSupport() {}

    /** Robolectric's MediaPlayer plays only sources it is told about: every source is a one-second sound. */
    static void soundPlays() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** The NEW_CALL broadcasts sent so far. */
    static List<Intent> newCallBroadcasts(Application app) {
        return shadowOf(app).getBroadcastIntents().stream()
            .filter(i -> "com.dornezo.garson.NEW_CALL".equals(i.getAction())).collect(Collectors.toList());
    }

    /** Waits until the stand-in has answered {@code count} polls and the app has handled the answers. */
    static void awaitPolls(MenuService menuService, int count) {
        await(() -> menuService.received().size() >= count);
        // OkHttp names the thread of a call after its URL until the callback returns.
        await(() -> Thread.getAllStackTraces().keySet().stream()
            .noneMatch(t -> t.getName().startsWith("OkHttp https://menu-service.example")));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
