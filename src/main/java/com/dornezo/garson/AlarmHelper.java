package com.dornezo.garson;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

/**
 * AlarmHelper
 *
 * Garson çağrısında table_knock sesini alarm olarak, susturulana kadar döngüde çalar.
 * Çalarken gelen yeni bir startAlarm ikinci bir ses başlatmaz.
 */
public class AlarmHelper {

    private static final String TAG = "AlarmHelper";

    private static MediaPlayer player = null;

    /** Alarmı çal (zaten çalıyorsa bir şey yapmaz). */
    public static synchronized void startAlarm(Context context, String tables) {
        if (player != null) return;
        Log.i(TAG, "Alarm: " + tables);
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setAudioAttributes(new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_ALARM)
                .build());
            mp.setDataSource(context, Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.table_knock));
            mp.setLooping(true);
            mp.prepare();
            mp.start();
            player = mp;
        } catch (Exception e) {
            Log.e(TAG, "Alarm çalınamadı: " + e.getMessage());
            mp.release();
        }
    }

    /** Alarmı durdur. */
    public static synchronized void stopAlarm() {
        if (player == null) return;
        try {
            player.stop();
        } catch (IllegalStateException ignored) {
        }
        player.release();
        player = null;
    }

    /** Alarm şu an çalıyor mu. */
    public static synchronized boolean isRinging() {
        return player != null;
    }
}
