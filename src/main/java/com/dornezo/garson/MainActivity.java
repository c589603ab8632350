/*
 * Hosts the waiter dashboard in a full-screen WebView and links it to native alarm and service
 * code. onCreate sets up the lock-screen behaviour, the views, the WebView settings, the
 * permission prompts and the call broadcast receiver before it loads the dashboard, so every
 * listener exists by the time the first page event fires. After each page finishes, injected
 * script keeps searching the page for a positive menu id and reports it through the AndroidApp
 * bridge. The same script turns call lists in matching XHR responses into alarm triggers and fills
 * login forms with saved credentials on the app's own host. Call broadcasts, onResume and the stop
 * button together decide whether the alarm banner is visible.
 */
package com.dornezo.garson;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * This is both the start page and the source of the only host that stays inside the WebView; a
     * link to any other host, or any non-https link, is handed to the system.
     */
    private static final String APP_URL    = "https://qrmenu.example/dashboard/garson/";
    private static final String LOGIN_URL  = "https://qrmenu.example/giris.php";
    private static final int    REQ_NOTIF_PERMISSION = 101;

    private WebView webView;
    private SwipeRefreshLayout swipeRefresh;
    private ProgressBar progressBar;
    private LinearLayout errorView;
    private LinearLayout alarmBanner;
    private TextView alarmBannerText;
    private Button btnStopAlarm;
    /**
     * Kept so that onDestroy can unregister the same instance that registerCallReceiver
     * registered; it is null until then.
     */
    private BroadcastReceiver callReceiver;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // API 27 added activity methods for showing over the lock screen and turning the screen
        // on; older releases use window flags instead, and only that older branch also keeps the
        // screen on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | 
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | 
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            );
        }

        // The layout must be set before initViews, because findViewById looks the views up in it.
        setContentView(R.layout.activity_main);

        // initViews must run before setupWebView, because the WebView callbacks use the progress
        // bar, refresh layout and error view fields it assigns.
        initViews();
        setupWebView();

        requestNecessaryPermissions();
        // The receiver is registered before the first load, so a call broadcast that arrives while
        // the page is still loading already updates the banner.
        registerCallReceiver();

        // Start loading the waiter dashboard directly.
        webView.loadUrl(APP_URL);
    }

    private void initViews() {
        webView        = findViewById(R.id.webView);
        swipeRefresh   = findViewById(R.id.swipeRefresh);
        progressBar    = findViewById(R.id.progressBar);
        errorView      = findViewById(R.id.errorView);
        alarmBanner    = findViewById(R.id.alarmBanner);
        alarmBannerText = findViewById(R.id.alarmBannerText);
        btnStopAlarm   = findViewById(R.id.btnStopAlarm);

        // Hides the banner at once after asking AlarmHelper to stop; onResume recomputes the
        // banner from AlarmHelper.isRinging the next time the activity returns.
        btnStopAlarm.setOnClickListener(v -> {
            AlarmHelper.stopAlarm();
            alarmBanner.setVisibility(View.GONE);
        });

        // Hides the error panel before reloading; if the reload fails again, onReceivedError shows
        // the panel again.
        findViewById(R.id.btnRetry).setOnClickListener(v -> {
            errorView.setVisibility(View.GONE);
            webView.reload();
        });

        // After a pull, the spinner keeps running until progress reaches 100, the page finishes or
        // a main-frame error occurs, and each of these clears it.
        swipeRefresh.setOnRefreshListener(() -> webView.reload());
    }

    /**
     * Must run before the first loadUrl, so the bridge and both clients are in place for that
     * load.
     */
    private void setupWebView() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Lets page audio start without a tap, so sounds can play while the screen goes
        // unattended.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(false);
        // Appends a marker to the engine's default user agent rather than replacing it, so
        // requests still carry the normal browser string.
        settings.setUserAgentString(settings.getUserAgentString() + " QrMenuGarsonApp/1.0");

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Cookies, including third-party ones, are accepted for this WebView; they are written to
        // storage in onPageFinished and onPause.
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        // Exposes the interface as window.AndroidApp to every page loaded here; the injected
        // script checks that it exists before each call.
        webView.addJavascriptInterface(new WebAppInterface(this), "AndroidApp");

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress runs from 0 to 100. For example, 40 shows the bar at 40, while 100
                // hides the bar and ends any pull-to-refresh spinner.
                if (newProgress < 100) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                } else {
                    progressBar.setVisibility(View.GONE);
                    swipeRefresh.setRefreshing(false);
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Only https links whose host equals APP_URL's host, ignoring case, return false
                // and load in place. For example, an http link to the same host goes to an
                // ACTION_VIEW intent; if no app can take it, the exception is swallowed and the
                // link is still consumed.
                Uri target = request.getUrl();
                String appHost = Uri.parse(APP_URL).getHost();
                if (target != null && "https".equalsIgnoreCase(target.getScheme())
                        && appHost != null && appHost.equalsIgnoreCase(target.getHost())) {
                    return false;
                }
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, target));
                } catch (Exception ignored) {}
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Clears the error panel left over from an earlier failure as soon as a new page
                // begins.
                errorView.setVisibility(View.GONE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                swipeRefresh.setRefreshing(false);
                // Persist session cookies
                CookieManager.getInstance().flush();

                // The saved login goes into the script of the app's own pages only, never through the bridge
                Uri page = Uri.parse(url);
                // Uses the same host test as shouldOverrideUrlLoading; when ownPage is false, the
                // script gets empty strings in place of the saved username and password.
                String appHost = Uri.parse(APP_URL).getHost();
                boolean ownPage = "https".equalsIgnoreCase(page.getScheme()) && appHost != null && appHost.equalsIgnoreCase(page.getHost());
                // A separate interface instance is used only to read the stored login, which
                // JSONObject.quote turns into escaped, quoted JS literals. In the script, forms
                // with a password field report their values on submit. When the bridge reports
                // saved credentials, empty fields are filled and input and change events are
                // fired. The form is then submitted after 300 ms, but only once per tab session,
                // because a sessionStorage flag blocks repeats; that flag is cleared again on any
                // page without a password field.
                WebAppInterface saved = new WebAppInterface(MainActivity.this);

                // Inject JS to detect menu_id, hook alarm stop, watch call responses and autofill saved login
                String js =
                    "javascript:(function() {" +
                    "  function findMenuId() {" +
                    "    if (typeof MENU_ID !== 'undefined' && parseInt(MENU_ID) > 0) return parseInt(MENU_ID);" +
                    "    if (typeof menu_id !== 'undefined' && parseInt(menu_id) > 0) return parseInt(menu_id);" +
                    "    if (typeof branch_id !== 'undefined' && parseInt(branch_id) > 0) return parseInt(branch_id);" +
                    "    if (window.active_menu_id && parseInt(window.active_menu_id) > 0) return parseInt(window.active_menu_id);" +
                    "    try {" +
                    "      var ls = localStorage.getItem('menu_id') || localStorage.getItem('active_menu_id') || localStorage.getItem('branch_id');" +
                    "      if (ls && parseInt(ls) > 0) return parseInt(ls);" +
                    "    } catch(e) {}" +
                    "    var el = document.querySelector('[data-menu-id], [name=\"menu_id\"], #menu_id, input[name=\"branch_id\"]');" +
                    "    if (el) {" +
                    "      var val = el.getAttribute('data-menu-id') || el.value;" +
                    "      if (val && parseInt(val) > 0) return parseInt(val);" +
                    "    }" +
                    "    var match = document.cookie.match(/(?:active_menu_id|menu_id|branch_id)=(\\d+)/);" +
                    "    if (match && match[1]) return parseInt(match[1]);" +
                    "    return 0;" +
                    "  }" +
                    "  function syncService() {" +
                    "    var id = findMenuId();" +
                    "    if (id > 0 && window.AndroidApp) {" +
                    "      window.AndroidApp.startWaiterService(id);" +
                    "    }" +
                    "  }" +
                    "  syncService();" +
                    "  setInterval(syncService, 2000);" +
                    "  if (typeof stopAlarm === 'function') {" +
                    "    var origStop = stopAlarm;" +
                    "    stopAlarm = function() {" +
                    "      if (window.AndroidApp) window.AndroidApp.stopAlarm();" +
                    "      return origStop.apply(this, arguments);" +
                    "    };" +
                    "  }" +
                    "  var origOpen = XMLHttpRequest.prototype.open;" +
                    "  XMLHttpRequest.prototype.open = function(method, reqUrl) {" +
                    "    this.addEventListener('load', function() {" +
                    "      if (reqUrl && (reqUrl.indexOf('menu_crud.php') !== -1 || reqUrl.indexOf('waiter') !== -1 || reqUrl.indexOf('call') !== -1)) {" +
                    "        try {" +
                    "          var res = JSON.parse(this.responseText);" +
                    "          if (res && res.calls && res.calls.length > 0 && window.AndroidApp) {" +
                    "            var tables = res.calls.map(function(c) { return 'Masa ' + (c.table_number || c.table_no || c.masa || c.masa_no || c.table_name || ''); }).join(', ');" +
                    "            window.AndroidApp.triggerAlarm(tables, res.calls.length);" +
                    "          }" +
                    "        } catch(e){}" +
                    "      }" +
                    "    });" +
                    "    return origOpen.apply(this, arguments);" +
                    "  };" +
                    "  if (window.AndroidApp) {" +
                    "    var forms = document.querySelectorAll('form');" +
                    "    forms.forEach(function(form) {" +
                    "      var passInput = form.querySelector('input[type=\"password\"]');" +
                    "      if (passInput) {" +
                    "        form.addEventListener('submit', function() {" +
                    "          var userInput = form.querySelector('input[type=\"text\"], input[type=\"email\"], input[name=\"kullanici\"], input[name=\"username\"], input[name=\"email\"]');" +
                    "          if (userInput && passInput && userInput.value && passInput.value) {" +
                    "            window.AndroidApp.saveCredentials(userInput.value, passInput.value);" +
                    "          }" +
                    "        });" +
                    "        if (window.AndroidApp.hasSavedCredentials()) {" +
                    "          var savedUser = " + (ownPage ? JSONObject.quote(saved.getSavedUsername()) : "''") + ";" +
                    "          var savedPass = " + (ownPage ? JSONObject.quote(saved.getSavedPassword()) : "''") + ";" +
                    "          var userInput = form.querySelector('input[type=\"text\"], input[type=\"email\"], input[name=\"kullanici\"], input[name=\"username\"], input[name=\"email\"]');" +
                    "          if (userInput && passInput && savedUser && savedPass) {" +
                    "            if (!userInput.value) {" +
                    "              userInput.value = savedUser;" +
                    "              userInput.dispatchEvent(new Event('input', { bubbles: true }));" +
                    "              userInput.dispatchEvent(new Event('change', { bubbles: true }));" +
                    "            }" +
                    "            if (!passInput.value) {" +
                    "              passInput.value = savedPass;" +
                    "              passInput.dispatchEvent(new Event('input', { bubbles: true }));" +
                    "              passInput.dispatchEvent(new Event('change', { bubbles: true }));" +
                    "            }" +
                    "            setTimeout(function() {" +
                    "              if (sessionStorage.getItem('garson_auto_login')) return;" +
                    "              sessionStorage.setItem('garson_auto_login', '1');" +
                    "              var submitBtn = form.querySelector('button[type=\"submit\"], input[type=\"submit\"], button');" +
                    "              if (submitBtn) { submitBtn.click(); } else { form.submit(); }" +
                    "            }, 300);" +
                    "          }" +
                    "        }" +
                    "      }" +
                    "    });" +
                    "    if (!document.querySelector('input[type=\"password\"]')) sessionStorage.removeItem('garson_auto_login');" +
                    "  }" +
                    "})();";
                // The script is built and run again after every page finish, so each load starts a
                // new 2-second poll and wraps XMLHttpRequest.open again. findMenuId checks page
                // globals, then localStorage, then a form element, then cookies, and returns the
                // first value above zero, or 0 if none is found. syncService calls
                // startWaiterService only for a positive id. XHR responses whose URL contains
                // menu_crud.php, waiter or call and whose JSON holds a non-empty calls array
                // trigger the alarm with a joined table list and the call count.
                webView.evaluateJavascript(js, null);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError err) {
                // Failed subresources such as images are ignored; only a failed main document
                // shows the error panel.
                if (req.isForMainFrame()) {
                    errorView.setVisibility(View.VISIBLE);
                    swipeRefresh.setRefreshing(false);
                }
            }
        });
    }

    private void requestNecessaryPermissions() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip the
        // prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIF_PERMISSION);
            }
        }
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // Opens the system exemption screen on each create while the app is still optimized; if no
        // activity handles that intent, the exception is swallowed.
        if (pm != null && !pm.isIgnoringBatteryOptimizations(getPackageName())) {
            try {
                Intent intent = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            } catch (Exception ignored) {}
        }
    }

    private void registerCallReceiver() {
        callReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String tables = intent.getStringExtra("tables");
                // count falls back to 1 when the broadcast carries no count extra.
                int count = intent.getIntExtra("count", 1);
                alarmBanner.setVisibility(View.VISIBLE);
                alarmBannerText.setText("🚨 " + tables + " garson çağırıyor (" + count + " çağrı)!");
            }
        };
        IntentFilter filter = new IntentFilter("com.dornezo.garson.NEW_CALL");
        // Registered as not exported, so only broadcasts sent from this app reach it, and only
        // with exactly this action string.
        ContextCompat.registerReceiver(this, callReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Brings the banner in line with AlarmHelper on each resume, so it hides if the alarm was
        // stopped while the activity was away.
        if (AlarmHelper.isRinging()) {
            alarmBanner.setVisibility(View.VISIBLE);
        } else {
            alarmBanner.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Writes pending cookies to storage when the activity leaves the foreground, so the
        // session survives if the process is killed.
        CookieManager.getInstance().flush();
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first; only at the start of that history does the
        // activity handle back itself.
        if (webView.canGoBack()) webView.goBack();
        else super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // callReceiver is null if onCreate never reached registerCallReceiver; any exception
        // thrown by unregistering is ignored.
        if (callReceiver != null) {
            try { unregisterReceiver(callReceiver); } catch (Exception ignored) {}
        }
        super.onDestroy();
    }
}
