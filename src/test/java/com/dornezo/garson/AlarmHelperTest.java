/*
 * Checks, through Robolectric's MediaPlayer shadow, that two startAlarm calls build only one
 * player, that this player plays looping with alarm usage from the app's knock resource, and that
 * stopAlarm ends the ringing.
 */
package com.dornezo.garson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioAttributes;
import android.media.MediaPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AlarmHelperTest {

    @After
    public void tearDown() {
        // AlarmHelper keeps its player in a static field, so a test that left it ringing would
        // make the next test's startAlarm return early.
        AlarmHelper.stopAlarm();
    }

    @Test
    public void ringsOneLoopingAlarmUntilStopped() {
        TestSupport.soundPlays();
        List<MediaPlayer> players = new ArrayList<>();
        // Records every MediaPlayer constructed, so the size check below proves that the second
        // start built none.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        AlarmHelper.startAlarm(RuntimeEnvironment.getApplication(), "Masa 5");
        AlarmHelper.startAlarm(RuntimeEnvironment.getApplication(), "Masa 5, Masa 7");

        assertTrue(AlarmHelper.isRinging());
        assertEquals(1, players.size());
        MediaPlayer player = players.get(0);
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        ShadowMediaPlayer shadow = shadowOf(player);
        assertEquals(AudioAttributes.USAGE_ALARM, shadow.getAudioAttributes().getUsage());
        assertEquals("android.resource://com.dornezo.garson/" + R.raw.table_knock, shadow.getSourceUri().toString());

        AlarmHelper.stopAlarm();
        assertFalse(AlarmHelper.isRinging());
    }
}
