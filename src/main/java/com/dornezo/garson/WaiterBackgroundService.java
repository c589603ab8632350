/*
 * Keeps a foreground service alive with a partial wake lock and, every four seconds, posts the
 * active menu id to the server with the WebView's cookies to fetch pending waiter calls. Each
 * start stores the menu id in shared preferences, so a restart without extras resumes polling for
 * the same menu. Responses are parsed on OkHttp's callback thread. Call ids missing from the
 * shared knownCallIds set trigger an alarm, a high-priority notification and a broadcast, all run
 * through the main-thread handler. An empty call list clears the known ids and stops a ringing
 * alarm, so later calls with the same ids ring again.
 */
package com.dornezo.garson;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.webkit.CookieManager;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * WaiterBackgroundService
 *
 * Uygulama arka plandayken de çalışan ön plan servisi.
 *
 * Çalışma döngüsü:
 *   startForegroundService()
 *     → her 4 saniyede sorgu
 *       → Yeni çağrı varsa → AlarmHelper.startAlarm()
 *
 * Bu servis OkHttp kullanıyor (WebView JS gerektirmiyor).
 * Cookie'leri CookieManager üzerinden okuyor.
 */
public class WaiterBackgroundService extends Service {

    private static final String TAG = "WaiterBgService";

    /**
     * These ids must match between createNotificationChannels and the notification builders, which
     * name the channel by this string.
     */
    public static final String CHANNEL_FG_ID    = "k360_waiter_foreground";
    public static final String CHANNEL_ALARM_ID = "k360_waiter_alarm_urgent";
    /**
     * The foreground id is reused by startForeground on each start, so repeated starts update one
     * notification; the alarm id lets the stop branch cancel exactly the alarm notification.
     */
    public static final int FG_NOTIFICATION_ID    = 1001;
    public static final int ALARM_NOTIFICATION_ID = 1002;
    /**
     * The Sustur button sends this action back to the service, and onStartCommand checks it before
     * anything touches the menu id or polling.
     */
    public static final String ACTION_STOP_ALARM  = "com.dornezo.garson.STOP_ALARM";

    /**
     * Moves alarm work off OkHttp's callback thread onto the main thread, where onDestroy also
     * runs, so a posted task sees onDestroy's reset of scheduler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final OkHttpClient httpClient = new OkHttpClient();
    /**
     * Holds the ids already alarmed for. It is synchronized because OkHttp callback threads change
     * it, and add returning false for a repeated id is what makes each call ring only once.
     */
    private final Set<String> knownCallIds = Collections.synchronizedSet(new HashSet<>());

    /**
     * Non-null only while polling runs; onNewCallsArrived treats null as a sign that the service
     * was destroyed.
     */
    private ScheduledExecutorService scheduler = null;
    private PowerManager.WakeLock partialWakeLock = null;
    /**
     * Zero or below means no menu is chosen, and checkWaiterCalls sends no request while it stays
     * so.
     */
    private int menuId = 0;

    // ─── Servis yaşam döngüsü ─────────────────────────────────────────────

    @Override
    public void onCreate() {
        super.onCreate();
        // The onStartCommand call that follows finds the field set and does nothing, so one lock
        // covers the service's whole life.
        acquirePartialWakeLock(); // Servis başlarken hemen WakeLock'u tut
        createNotificationChannels();
    }

    /**
     * Creates and acquires the lock only while the field is null, so repeated calls never take a
     * second lock. It is acquired with no timeout and held until onDestroy.
     */
    private void acquirePartialWakeLock() {
        try {
            if (partialWakeLock == null) {
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                if (pm != null) {
                    partialWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GarsonApp:WaiterBgPartialWakeLock");
                    partialWakeLock.setReferenceCounted(false);
                    partialWakeLock.acquire(); // Süresiz (servis durana kadar) ayakta tutar
                }
            }
        } catch (Exception e) {
            // A failure is only logged, and the service keeps running without the lock.
            Log.e(TAG, "PartialWakeLock hatası: " + e.getMessage());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        acquirePartialWakeLock(); // Her başlatmada WakeLock'un tutulduğundan emin ol

        // A stop request returns early, so tapping Sustur silences the alarm and clears its
        // notification without reloading the menu id or restarting polling.
        if (intent != null && ACTION_STOP_ALARM.equals(intent.getAction())) {
            AlarmHelper.stopAlarm();
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(ALARM_NOTIFICATION_ID);
            return START_STICKY;
        }

        // menuId intent veya prefs'ten al
        SharedPreferences sp = getSharedPreferences("k360_garson_prefs", MODE_PRIVATE);
        // An explicit extra wins and is saved; a sticky restart passes a null intent, so the saved
        // value is used. Example: WebAppInterface.startWaiterService(42) sends extra 42, which is
        // stored, and a later restart reads 42 back.
        if (intent != null && intent.hasExtra("menu_id")) {
            menuId = intent.getIntExtra("menu_id", 0);
            sp.edit().putInt("active_menu_id", menuId).apply();
        } else {
            menuId = sp.getInt("active_menu_id", 0);
        }

        // From Android 10 on, the three-argument form declares the data-sync service type; older
        // versions use the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(FG_NOTIFICATION_ID, buildForegroundNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(FG_NOTIFICATION_ID, buildForegroundNotification());
        }
        
        // Repeated starts do not stack loops, because startPollingLoop creates a scheduler only
        // when none is running.
        startPollingLoop();
        return START_STICKY; // Sistem öldürürse tekrar başlat
    }

    // ─── Polling döngüsü ─────────────────────────────────────────────────

    private synchronized void startPollingLoop() {
        // With a fixed delay, the next run starts 4 seconds after checkWaiterCalls returns. That
        // return is immediate because the request is only enqueued, so responses from consecutive
        // ticks can overlap. The catch matters: an exception escaping a scheduled task would
        // cancel all later runs.
        if (scheduler == null || scheduler.isShutdown()) {
            scheduler = Executors.newSingleThreadScheduledExecutor();
            scheduler.scheduleWithFixedDelay(() -> {
                try {
                    checkWaiterCalls();
                } catch (Exception e) {
                    Log.e(TAG, "Sorgu döngüsü hatası: " + e.getMessage());
                }
            }, 0, 4, TimeUnit.SECONDS);
        }
    }

    private void checkWaiterCalls() {
        SharedPreferences sp = getSharedPreferences("k360_garson_prefs", MODE_PRIVATE);
        // Re-reading prefs lets a menu id saved after the service started be picked up on the next
        // tick.
        if (menuId <= 0) {
            menuId = sp.getInt("active_menu_id", 0);
        }
        if (menuId <= 0) return; // Henüz menü ayarlanmamış

        // API isteği: menu_id ile şubenin çağrıları
        RequestBody formBody = new FormBody.Builder()
            .add("action", "get_waiter_calls_for_branch")
            .add("menu_id", String.valueOf(menuId))
            .build();

        Request.Builder requestBuilder = new Request.Builder()
            .url("https://menu-service.example/api/menu_crud.php")
            .post(formBody);

        // WebView session cookie'lerini CookieManager üzerinden al ve isteğe ekle
        try {
            // The WebView's session cookies make the request run as the logged-in web user.
            // Without them the request goes out with no Cookie header, and lookup errors are only
            // logged.
            String cookies = CookieManager.getInstance()
                .getCookie("https://menu-service.example/");
            if (cookies != null && !cookies.isEmpty()) {
                requestBuilder.addHeader("Cookie", cookies);
            }
        } catch (Exception e) {
            Log.w(TAG, "Çerez alma hatası: " + e.getMessage());
        }

        // A failure is only logged; the next tick simply tries again.
        httpClient.newCall(requestBuilder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.w(TAG, "Çağrı kontrolü başarısız: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Non-2xx replies are closed and ignored, leaving knownCallIds and any ringing
                // alarm unchanged.
                if (!response.isSuccessful()) {
                    response.close();
                    return;
                }
                String resStr;
                if (response.body() != null) {
                    // string() reads the whole body and closes it, so the success path needs no
                    // explicit close.
                    resStr = response.body().string();
                } else {
                    resStr = "";
                }
                try {
                    JSONObject json = new JSONObject(resStr);
                    // A missing or false success leaves all state untouched. Only a successful
                    // reply whose calls array is empty or absent counts as having no calls.
                    if (json.optBoolean("success", false)) {
                        JSONArray calls = json.optJSONArray("calls");
                        if (calls != null && calls.length() > 0) {
                            // Yeni çağrı var mı kontrol et
                            boolean hasNewCall = false;
                            StringBuilder tables = new StringBuilder();
                            for (int i = 0; i < calls.length(); i++) {
                                JSONObject c = calls.getJSONObject(i);
                                // Falls back to call_id, then to the array index. For example, an
                                // entry with neither field at position 2 gets the id "2".
                                String id = c.optString("id", c.optString("call_id", String.valueOf(i)));
                                // Masa numarası için sırayla olası alan adlarını dene
                                String tableNo = c.optString("table_number", "");
                                if (tableNo.isEmpty()) tableNo = c.optString("table_no", "");
                                if (tableNo.isEmpty()) tableNo = c.optString("masa_no", "");
                                if (tableNo.isEmpty()) tableNo = c.optString("masa", "");
                                if (tableNo.isEmpty()) tableNo = c.optString("table_name", "");
                                if (tableNo.isEmpty()) tableNo = c.optString("name", "");
                                // Every call is listed in the text, not only new ones, and a
                                // single unseen id is enough to ring. Example: known {5}, reply
                                // ids 5 and 9 at tables 3 and 7 → 9 is added, the text is "Masa 3,
                                // Masa 7" and the count is 2.
                                if (knownCallIds.add(id)) {
                                    hasNewCall = true;
                                }
                                if (tables.length() > 0) tables.append(", ");
                                tables.append("Masa ").append(tableNo);
                            }
                            if (hasNewCall && tables.length() > 0) {
                                onNewCallsArrived(tables.toString(), calls.length());
                            }
                        } else {
                            // Çağrı kalmadı, temizle
                            knownCallIds.clear();
                            if (AlarmHelper.isRinging()) {
                                AlarmHelper.stopAlarm();
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "JSON ayrıştırma hatası: " + e.getMessage());
                }
            }
        });
    }

    /**
     * totalCount is every pending call in the reply, not just the new ones.
     */
    private void onNewCallsArrived(String tableText, int totalCount) {
        handler.post(() -> {
            if (scheduler == null) return; // Servis bu arada durduruldu (onDestroy)
            // 1. Alarmı çal
            AlarmHelper.startAlarm(getApplicationContext(), tableText);

            // 2. Yüksek öncelikli bildirim göster (kilit ekranı + ön plan)
            showAlarmNotification(tableText, totalCount);

            // 3. Uygulama açıksa web'e de bildir
            Intent broadcast = new Intent("com.dornezo.garson.NEW_CALL");
            // The broadcast carries the same table text and total count as the notification, for
            // any receiver registered for this action.
            broadcast.putExtra("tables", tableText);
            broadcast.putExtra("count", totalCount);
            sendBroadcast(broadcast);
        });
    }

    // ─── Bildirimler ──────────────────────────────────────────────────────

    private Notification buildForegroundNotification() {
        // Tapping brings MainActivity forward, and SINGLE_TOP reuses it if it is already on top.
        // Request code 0 keeps this PendingIntent apart from the alarm's codes 1 and 2.
        Intent openAppIntent = new Intent(this, MainActivity.class);
        openAppIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(this, 0, openAppIntent,
            PendingIntent.FLAG_IMMUTABLE);

        return new NotificationCompat.Builder(this, CHANNEL_FG_ID)
            .setContentTitle(getString(R.string.service_running_title))
            .setContentText(getString(R.string.service_running_content))
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentIntent(pi)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build();
    }

    private void showAlarmNotification(String tables, int count) {
        // Tam ekran intent - kilit ekranında açılacak
        Intent openAppIntent = new Intent(this, MainActivity.class);
        openAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Distinct request codes 1 and 2 keep the open and stop PendingIntents from replacing each
        // other; FLAG_UPDATE_CURRENT refreshes an existing one.
        PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(
            this, 1, openAppIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Alarmı durdur intent
        Intent stopIntent = new Intent(this, WaiterBackgroundService.class);
        // The intent targets this service itself, so the tap lands in onStartCommand's
        // ACTION_STOP_ALARM branch.
        stopIntent.setAction(ACTION_STOP_ALARM);
        PendingIntent stopPendingIntent = PendingIntent.getService(
            this, 2, stopIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The same resource URI is set on the alarm channel. From Android 8 on, the channel's
        // sound is the one played.
        Uri soundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.table_knock);

        // Priority, sound and vibration set here take effect below Android 8; from 8 on, the alarm
        // channel's settings decide. The full-screen intent is also the tap target and the "Masaya
        // Git" action.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ALARM_ID)
            .setContentTitle("🛎️ GARSON ÇAĞRISI!")
            .setContentText(tables + " masası garson istiyor (" + count + " çağrı)")
            .setSmallIcon(R.drawable.ic_launcher)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setSound(soundUri)
            .setVibrate(new long[]{0, 600, 300, 600, 300})
            .setAutoCancel(true)
            .setContentIntent(fullScreenPendingIntent)
            .setFullScreenIntent(fullScreenPendingIntent, true)
            .addAction(R.drawable.ic_launcher, "Masaya Git", fullScreenPendingIntent)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Sustur", stopPendingIntent);

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The fixed id makes each new batch replace the previous alarm notification instead of
        // stacking.
        if (nm != null) nm.notify(ALARM_NOTIFICATION_ID, builder.build());
    }

    /**
     * Once Android has created a channel, its importance, sound and vibration are fixed on that
     * device, and a repeat call only updates its name and description.
     */
    private void createNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm == null) return;

            // Ön plan kanalı (sessiz, düşük önem)
            NotificationChannel fgChannel = new NotificationChannel(
                CHANNEL_FG_ID,
                getString(R.string.channel_foreground_name),
                NotificationManager.IMPORTANCE_LOW);
            fgChannel.setDescription(getString(R.string.channel_foreground_desc));
            nm.createNotificationChannel(fgChannel);

            // Alarm kanalı (yüksek öncelik, ses, titreşim)
            NotificationChannel alarmChannel = new NotificationChannel(
                CHANNEL_ALARM_ID,
                getString(R.string.channel_alarm_name),
                NotificationManager.IMPORTANCE_HIGH);
            alarmChannel.setDescription(getString(R.string.channel_alarm_desc));
            // USAGE_ALARM plays the knock sound through the alarm audio stream.
            Uri soundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.table_knock);
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_ALARM)
                .build();
            alarmChannel.setSound(soundUri, audioAttributes);
            alarmChannel.enableVibration(true);
            // The pattern is in milliseconds: wait 0, vibrate 600, pause 300, vibrate 600, pause
            // 300.
            alarmChannel.setVibrationPattern(new long[]{0, 600, 300, 600, 300});
            alarmChannel.enableLights(true);
            // PUBLIC shows the full table text on the lock screen.
            alarmChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(alarmChannel);
        }
    }

    @Override
    public void onDestroy() {
        // shutdownNow stops future ticks, and setting the field to null makes later handler posts
        // from onNewCallsArrived return without ringing. This covers responses still in flight.
        if (scheduler != null && !scheduler.isShutdown()) {
            scheduler.shutdownNow();
            scheduler = null;
        }
        // The lock is released only if held; with reference counting off, one release frees it.
        if (partialWakeLock != null && partialWakeLock.isHeld()) {
            partialWakeLock.release();
            partialWakeLock = null;
        }
        // This stops any ringing alarm so it does not outlive the service.
        AlarmHelper.stopAlarm();
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is started-only; callers such as WebAppInterface.startWaiterService use
        // startService or startForegroundService.
        return null; // Bound servis değil
    }
}
