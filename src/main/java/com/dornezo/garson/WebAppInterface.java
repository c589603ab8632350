package com.dornezo.garson;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

/**
 * WebAppInterface – JavaScript köprüsü
 *
 * Web sitesi bu sınıftaki metodları JavaScript'ten çağırır
 * (alarm, servis başlatma, toast, kayıtlı giriş bilgileri).
 */
public class WebAppInterface {
    private final MainActivity activity;

    public WebAppInterface(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Web'den alarm başlat.
     *
     * @param tables Masa adı/numaraları, örn: "Masa 5, Masa 7"
     * @param count  Çağrı sayısı
     */
    @JavascriptInterface
    public void triggerAlarm(final String tables, final int count) {
        String tableStr = (tables == null || tables.trim().isEmpty()) ? "Masalardan biri" : tables;
        activity.runOnUiThread(() ->
            AlarmHelper.startAlarm(activity.getApplicationContext(), tableStr));
    }

    /** Alarmı durdur. */
    @JavascriptInterface
    public void stopAlarm() {
        activity.runOnUiThread(AlarmHelper::stopAlarm);
    }

    /**
     * Arka plan garson servisini verilen menü için başlat.
     * @param menuId Menü kimliği; 0 veya negatifse bir şey yapılmaz
     */
    @JavascriptInterface
    public void startWaiterService(int menuId) {
        if (menuId <= 0) return;
        SharedPreferences sp = activity.getSharedPreferences("k360_garson_prefs", Context.MODE_PRIVATE);
        sp.edit().putInt("active_menu_id", menuId).apply();
        Intent serviceIntent = new Intent(activity, WaiterBackgroundService.class);
        serviceIntent.putExtra("menu_id", menuId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.startForegroundService(serviceIntent);
        } else {
            activity.startService(serviceIntent);
        }
    }

    /** Android toast mesajı göster (web'den kısa bildirim için). */
    @JavascriptInterface
    public void showToast(final String message) {
        activity.runOnUiThread(() ->
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show());
    }

    /** Uygulamanın native olduğunu web'e bildir. */
    @JavascriptInterface
    public boolean isNativeApp() { return true; }

    /**
     * Kullanıcı adı ve şifreyi cihaza kaydet.
     * @param username Garson kullanıcı adı
     * @param password Garson şifresi
     */
    @JavascriptInterface
    public void saveCredentials(final String username, final String password) {
        if (username == null || password == null || username.trim().isEmpty() || password.trim().isEmpty()) return;
        SharedPreferences sp = activity.getSharedPreferences("k360_garson_prefs", Context.MODE_PRIVATE);
        sp.edit()
            .putString("saved_username", username.trim())
            .putString("saved_password", password.trim())
            .apply();
    }

    /**
     * Kayıtlı kullanıcı adı ve şifrenin olup olmadığını döner.
     * JavaScript: true/false döner.
     */
    @JavascriptInterface
    public boolean hasSavedCredentials() {
        SharedPreferences sp = activity.getSharedPreferences("k360_garson_prefs", Context.MODE_PRIVATE);
        return sp.contains("saved_username")
            && sp.contains("saved_password")
            && !sp.getString("saved_username", "").isEmpty()
            && !sp.getString("saved_password", "").isEmpty();
    }

    /**
     * Kayıtlı kullanıcı adını döner (uygulama içinden; sayfa betiklerine açık değil).
     * @return Kayıtlı kullanıcı adı veya boş string
     */
    public String getSavedUsername() {
        SharedPreferences sp = activity.getSharedPreferences("k360_garson_prefs", Context.MODE_PRIVATE);
        return sp.getString("saved_username", "");
    }

    /**
     * Kayıtlı şifreyi döner (uygulama içinden; sayfa betiklerine açık değil).
     * @return Kayıtlı şifre veya boş string
     */
    public String getSavedPassword() {
        SharedPreferences sp = activity.getSharedPreferences("k360_garson_prefs", Context.MODE_PRIVATE);
        return sp.getString("saved_password", "");
    }

    /**
     * Kaydedilmiş kullanıcı adı ve şifreyi sil.
     */
    @JavascriptInterface
    public void clearCredentials() {
        SharedPreferences sp = activity.getSharedPreferences("k360_garson_prefs", Context.MODE_PRIVATE);
        sp.edit().remove("saved_username")
                 .remove("saved_password")
                 .apply();
    }
}
