/*
 * Hosts the app's single web-based screen: a WebView inside a pull-to-refresh container, given
 * JavaScript bridges, a tagged user agent, cookie and storage settings. Its page comes from the
 * first source available: a push notification URL, saved instance state, a stored page state, or
 * the home URL. Push intents arrive through onCreate or onNewIntent, and handlePushedUrl turns
 * them into a URL before initWebViewState sets the view up. The activity also sends file-chooser
 * results back to the page, keeps an options menu whose switches persist to DelfiStorage, runs a
 * loading spinner with a timer-driven hide, and tracks foreground and background transitions to
 * decide on auto-refresh. When the geofencing feature is on, it fetches regions over HTTP and
 * registers them with the geofencing manager.
 */
package ee.fm.delfi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.parse.ParseAnalytics;

import ee.fm.delfi.geolocation.DelfiGeoJSONItem;
import ee.fm.delfi.geolocation.DelfiGeofenceRegion;
import ee.fm.delfi.geolocation.DelfiGeofencingManager;
import ee.fm.delfi.webkit.DelfiNetworkUtils;
import ee.fm.delfi.webkit.DelfiRequestProperties;
import ee.fm.delfi.webkit.DelfiWebChromeClient;
import ee.fm.delfi.webkit.DelfiWebView;
import ee.fm.delfi.webkit.DelfiWebViewClient;
import ee.fm.delfi.webkit.JSInterface;
import ee.fm.delfi.webkit.PullToRefreshJSInterface;
import ee.fm.delfi.webkit.PullToRefreshWebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own pull-to-refresh listener, so a pull gesture ends up in onRefresh below.
 */
public class DelfiLiteMain extends Activity implements PullToRefreshBase.OnRefreshListener<DelfiWebView> {

    protected MenuInflater mMenuInflater;
    /**
     * fileChooser and fileChooserL share this request code, so onActivityResult picks the callback
     * by SDK level rather than by code.
     */
    public final static int FILECHOOSER_RESULTCODE = 1;
    /**
     * Created on the main thread with the activity, so the timer thread can post stopSpinner back
     * to the UI thread through it.
     */
    private final Handler mSpinnerTimeoutHandler = new Handler();
    private DelfiWebView mWebView;
    private PullToRefreshWebView mPullRefreshWebView;
    /**
     * Lollipop-and-later upload callback; held until onActivityResult answers it, then cleared so
     * it is answered once.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    private Menu mMenu;
    /**
     * Mirrors the push switch as last set by setPushSwitcher, which lets onOptionsItemSelected
     * flip it.
     */
    private boolean mIsPushEnabled;
    /**
     * Assigned in initLoadingAnimation; startSpinner and stopSpinner dereference it, so they
     * depend on initWebViewState having run.
     */
    private RelativeLayout loader_rl = null;
    /**
     * One timer for the activity's lifetime; onDestroy cancels it, and a cancelled Timer accepts
     * no further tasks.
     */
    private Timer mSpinnerTimeoutTimer = new Timer();
    private TimerTask mTimerTask;
    /**
     * Last dialog passed to setAlertDialog; onPause cancels it.
     */
    private AlertDialog mAlertDialog;
    private DelfiWebChromeClient delfiWebChromeClient;
    /**
     * Pre-Lollipop upload callback, set through setUploadMessage and cleared after one result.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * The splash handler and runnable are kept so onStop can remove a fade-out that is still
     * pending.
     */
    private Handler mHandler;
    private Runnable mRunnable;
    private DelfiGeofencingManager mGeofencingManager;
    /**
     * Parses the region response by walking data.geojson.features, silently stopping if any level
     * is missing. Each feature becomes a DelfiGeoJSONItem, then a DelfiGeofenceRegion registered
     * under the item's id. A JSONException partway through the array keeps the features already
     * added.
     */
    private DelfiNetworkUtils.DelfiRequestListener mGeofencingRequestListener = new DelfiNetworkUtils.DelfiRequestListener() {

        @Override
        public void onRequestCompleted(int resultCode, String responseData) {
            // On any status other than 200, the body is logged as the error and no region is
            // registered.
            if (resultCode != 200) {
                Log.e("GeofencingListener", responseData);
            } else {
                try {
                    JSONObject jsonObj = new JSONObject(responseData);
                    if (jsonObj.has("data")) {
                        jsonObj = jsonObj.getJSONObject("data");
                        if (jsonObj.has("geojson")) {
                            jsonObj = jsonObj.getJSONObject("geojson");
                            if (jsonObj.has("features")) {
                                JSONArray jsonArr = jsonObj
                                        .getJSONArray("features");
                                for (int i = 0; i < jsonArr.length(); i++) {
                                    DelfiGeoJSONItem region = new DelfiGeoJSONItem(
                                            jsonArr.getJSONObject(i));
                                    mGeofencingManager
                                            .addGeofence(
                                                    region.id(),
                                                    new DelfiGeofenceRegion(
                                                            region.id(), region
                                                            .latitude(),
                                                            region.longitude(),
                                                            region.radius()),
                                                    0);
                                }
                                // Enables monitoring only if the manager now holds at least one
                                // geofence, counting any added before this response.
                                if (mGeofencingManager.getGeofences().size() > 0) {
                                    mGeofencingManager.enable();
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };
    /**
     * Starts true, so the first onStart counts as entering the foreground.
     */
    private boolean isAppWentToBg = true;
    /**
     * Seconds since the epoch of the last move to the background, or of activity creation;
     * appEnterForeground passes it to isTimeToAutoRefresh.
     */
    private long unixTime = System.currentTimeMillis() / 1000L;

    @SuppressLint("NewApi")
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see this push intent.
        setIntent(intent);
        // An intent with neither push_hash nor com.parse.Data returns early, so an ordinary
        // relaunch keeps the current page.
        if (intent == null || intent.getExtras() == null
                || (intent.getExtras().getString("push_hash") == null
                && intent.getExtras().getString("com.parse.Data") == null))
            return;
        String url = handlePushedUrl(intent);
        // Passing null state means the page is loaded from url or, when that is null, from the
        // stored page state or the home URL.
        initWebViewState(null, url);
    }

    private String handlePushedUrl(Intent intent) {

        String url = null;
        JSONObject msgObj;
        try {
            if (intent == null || intent.getExtras() == null) {
                return null;
            }

            String msg = intent.getExtras().getString("com.parse.Data");
            if (msg == null) {
                return null;
            }
            msgObj = new JSONObject(msg);
            url = DelfiLiteUtil.safeGetString(msgObj, "url");
            if (url != null) {
                String pushHash = DelfiLiteUtil.safeGetString(msgObj,
                        "push_hash");
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                nm.cancel(pushHash, DelfiLiteUtil.generateNotificationId(pushHash));
                intent.removeExtra("com.parse.Data");
            }
        } catch (JSONException e) {
        }
        return isWebUrl(url) ? url : null;
    }

    public static boolean isWebUrl(String url) {
        if (url == null)
            return false;
        String scheme = Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    private void initGeofencing() {
        // The manager is created before the request goes out, because the response listener
        // registers regions on it.
        mGeofencingManager = new DelfiGeofencingManager(this, 10 * 1000, 7);

        // Sends a GET with basic authentication and caching off, so each call fetches the list
        // again; the response arrives in mGeofencingRequestListener.
        DelfiRequestProperties props = new DelfiRequestProperties(
                Const.GEOFENCE_REGIONS_SOURCE_URL, "GET");
        props.setDoInput(true);
        props.setDoOutput(false);
        props.setUseCaches(false);
        props.setBasicAuthentication(Const.ZAVE_BASIC_AUTH_USERNAME,
                Const.ZAVE_BASIC_AUTH_PWD);
        DelfiNetworkUtils.requestStringData(props, mGeofencingRequestListener);
    }

    /**
     * Called when the activity is first created.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On KitKat and later, web contents debugging follows whether the build is debuggable;
        // initWebViewState may switch it on again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            DelfiWebView.setWebContentsDebuggingEnabled(DelfiLiteUtil.isDebuggable(this));

        // requestWindowFeature has to run before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (Const.USE_PORTRAIT)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        if (Const.CHANGE_STATUS_BAR)
            initStatusBar();

        setContentView(R.layout.main);

        // The splash runs after setContentView because it looks up the splash view.
        if (Const.USE_SPLASH)
            initSplash();

        // showMenuKey is called for its side effects (a window flag or revealing the on-screen
        // menu button); its result is only logged.
        Log.d("NATIVE MENU KEY", showMenuKey() ? "HAS" : "NO WAY");

        // Parse open tracking runs only when the feature is compiled in and the user has pushes
        // enabled.
        if (Const.USE_PUSHES && DelfiStorage.isPushEnabled(this))
            initParsePush();

        // A URL from a launching push takes priority over any saved instance state.
        initWebViewState(savedInstanceState, handlePushedUrl(getIntent()));

        if (Const.USE_GEOFENCE_FEATURE) {
            initGeofencing();
        }
    }

    private void initStatusBar() {
        // On API 21 and later, FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed for setStatusBarColor
        // to apply, and the translucent flag is cleared so it does not overlay the color.
        // parseColor throws IllegalArgumentException on a malformed color string.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(Color.parseColor(Const.STATUS_BAR_COLOR));
        }
    }

    private void initSplash() {
        // Starts splash
        final ImageView splash = (ImageView) findViewById(R.id.splash);
        Log.d("SPLASH",
                "SPLASH RES ID: "
                        + DelfiLiteUtil.getResId(DelfiLiteMain.this, "splash", "drawable")
                        + " DRAWABLE: "
                        + DelfiLiteUtil.getDrawableRes(DelfiLiteMain.this, "splash"));
        // The image is the drawable resource named "splash", looked up by name.
        splash.setImageResource(DelfiLiteUtil.getResId(DelfiLiteMain.this,
                "splash", "drawable"));
        splash.setVisibility(View.VISIBLE);

        mHandler = new Handler();
        mRunnable = new Runnable() {
            public void run() {
                DelfiLiteUtil.fadeOutAndHideImage(splash);
            }
        };
        // The delay is SPLASH_DISPLAY_LENGTH parsed as milliseconds; a non-numeric value throws
        // NumberFormatException.
        mHandler.postDelayed(mRunnable,
                Integer.parseInt(Const.SPLASH_DISPLAY_LENGTH));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @SuppressLint("NewApi")
    @Override
    public void onResume() {
        super.onResume();
        // WebView.onResume and onPause exist from API 11, hence the check against 10.
        if (Build.VERSION.SDK_INT > 10)
            mWebView.onResume();
    }

    @SuppressLint("NewApi")
    @Override
    public void onPause() {
        if (mWebView != null && Build.VERSION.SDK_INT > 10)
            mWebView.onPause();
        // The dialog is cancelled on pause so it does not outlive the visible screen.
        if (mAlertDialog != null)
            mAlertDialog.cancel();
        super.onPause();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void applyWebViewSettings(WebView webView) {
        WebSettings settings = webView.getSettings();
        // Appends "EmbeddedBrowser" with no separator; initRefreshableWebView later inserts the
        // space in front of it.
        settings.setUserAgentString(settings.getUserAgentString().concat(
                "EmbeddedBrowser"));
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAllowFileAccess(true);
        settings.setDomStorageEnabled(true);
        // An explicit database path is set only below KitKat.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            settings.setDatabasePath(getApplicationContext()
                    .getDir("webdatabase", Context.MODE_PRIVATE).getPath());
        }
        settings.setDatabaseEnabled(true);
        settings.setGeolocationEnabled(true);
        if (Build.VERSION.SDK_INT < 18) {
            settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        }
        // setAllowUniversalAccessFromFileURLs is reached through reflection on API 16 and later,
        // and any reflection failure is ignored.
        if (Build.VERSION.SDK_INT > 15) {
            Class<?> c = webView.getSettings().getClass();
            try {
                Method m = c.getMethod("setAllowUniversalAccessFromFileURLs",
                        boolean.class);
                if (m != null) {
                    m.invoke(settings, true);
                }
            } catch (Exception ex) {
            }
        }
    }

    private DelfiWebView initRefreshableWebView(
            PullToRefreshWebView pullToRefreshWebView) {
        DelfiWebView webView = pullToRefreshWebView.getRefreshableView();

        webView.setWebViewClient(new DelfiWebViewClient(this));

        // Must run before the user agent block below, which looks for the "EmbeddedBrowser" marker
        // appended there.
        applyWebViewSettings(webView);

        /*
         * This subclass of WebChromeClient handles file upload, fullscreen
         * video and other stuff that WebView does not handle by default
         */
        delfiWebChromeClient = new DelfiWebChromeClient(this, webView,
                (RelativeLayout) findViewById(R.id.videoFullScreen));
        delfiWebChromeClient.setPullToRefreshParent(pullToRefreshWebView);
        webView.setWebChromeClient(delfiWebChromeClient);

        webView.requestFocus(View.FOCUS_DOWN);
        // Takes focus on touch down and up so page inputs receive key events; returning false lets
        // the WebView still handle the touch.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        StringBuilder uaString = new StringBuilder();
        uaString.append(webView.getSettings().getUserAgentString());
        try {
            // Example: "...Safari/537.36EmbeddedBrowser" becomes "...Safari/537.36
            // EmbeddedBrowser/Delfi/<versionName> <app label>".
            int position = uaString.indexOf("EmbeddedBrowser");
            if (position != -1)
                uaString.insert(position, " ");
            uaString.append("/Delfi/"
                    + getPackageManager().getPackageInfo(getPackageName(), 0).versionName
                    + " "
                    + getApplicationContext().getString(
                    getApplicationContext().getApplicationInfo().labelRes));
            webView.getSettings().setUserAgentString(uaString.toString());
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("Error getting app ver.", "" + e.getMessage());
        }

        // Bridges are registered under fixed JavaScript names and their scripts are queued before
        // applyJavaScriptInterfaces is called. The pull-to-refresh bridge reads
        // mPullRefreshWebView, which initWebViewState assigns before calling this method.
        if (Const.USE_JS_INTERFACE) {
            webView.addJavascriptInterface(new JSInterface(webView),
                    "delfi_defaultJSInterface");
            webView.addJavaScript(Const.JS_MOBILE_API);
            if (Const.USE_FEATURE_ADFREE)
                webView.addJavaScript(Const.JS_MOBILE_API_ADF);
            if (Const.USE_PULL_TO_REFRESH) {
                webView.addJavascriptInterface(new PullToRefreshJSInterface(
                        mPullRefreshWebView), "delfi_PTR_JSInterface");
                webView.addJavaScript(Const.JS_MOBILE_API_PTR);
            }
            webView.applyJavaScriptInterfaces();
        }

        return webView;
    }

    private PullToRefreshWebView initRefreshableContainer() {
        // [Pull-to-Refresh] Sets the id of the refreshable view
        PullToRefreshWebView.setRefreshableViewID(R.id.webview);

        // Initializes the refreshable container
        PullToRefreshWebView pullToRefreshWebView = (PullToRefreshWebView) findViewById(R.id.webView1);
        // Without pull-to-refresh the container is disabled. Otherwise this activity becomes the
        // listener and the labels are emptied so no text shows.
        if (!Const.USE_PULL_TO_REFRESH) {
            pullToRefreshWebView.setMode(PullToRefreshBase.Mode.DISABLED);
        } else {
            // [Pull-to-Refresh] Sets the on-refresh listener
            pullToRefreshWebView.setOnRefreshListener(this);

            // [Pull-to-Refresh] Clears the labels
            pullToRefreshWebView.setRefreshingLabel("");

            pullToRefreshWebView.setReleaseLabel("");

            pullToRefreshWebView.setRefreshingLabel("");

            pullToRefreshWebView.setPullLabel("");
        }
        return pullToRefreshWebView;

    }

    private void initParsePush() {
        ParseAnalytics.trackAppOpenedInBackground(getIntent());
    }

    /**
     * Reads the private sHasPermanentMenuKey field of ViewConfiguration through reflection, then
     * sets it to false on the shared config.
     */
    private boolean showMenuKey() {
        boolean hasMenuKey = false;

        ViewConfiguration config = ViewConfiguration.get(this);
        try {
            Field menuKeyField = ViewConfiguration.class
                    .getDeclaredField("sHasPermanentMenuKey");
            menuKeyField.setAccessible(true);
            hasMenuKey = menuKeyField.getBoolean(config);

            menuKeyField.setBoolean(config, false);
        } catch (Exception e) {
        }

        // Gives false only on API 11 or later where (API 11 to 13, or no permanent key) and
        // reflection found no key; for example API 19 with no key gives false. API 10 or lower
        // gives true.
        if (Build.VERSION.SDK_INT >= 11
                && (Build.VERSION.SDK_INT <= 13 || !ViewConfiguration
                .get(this).hasPermanentMenuKey())
                && !hasMenuKey)
            hasMenuKey = false;
        else
            hasMenuKey = true;

        // With no key found, it tries to add FLAG_NEEDS_MENU_KEY found by reflection. The field is
        // static, so the window passed to getInt is ignored. If that fails, the on-screen menu
        // button is shown.
        if (!hasMenuKey) {
            try {
                Field flagNeedsMenuKey = WindowManager.LayoutParams.class
                        .getField("FLAG_NEEDS_MENU_KEY");
                int flagNeedsMenuKeyValue = flagNeedsMenuKey
                        .getInt(getWindow());
                getWindow().addFlags(flagNeedsMenuKeyValue);
                hasMenuKey = true;
            } catch (Exception e) {
            }

            if (!hasMenuKey) {
                findViewById(R.id.button_menu).setVisibility(View.VISIBLE);
            }
        }

        return hasMenuKey;
    }

    /**
     * Starts the loader animation and stores loader_rl for the spinner methods.
     */
    private void initLoadingAnimation() {
        ImageView loader = (ImageView) findViewById(R.id.loader);
        loader_rl = (RelativeLayout) findViewById(R.id.loader_rl);
        Animation animation = AnimationUtils.loadAnimation(this,
                R.anim.loader);
        loader.startAnimation(animation);
    }

    @SuppressLint("NewApi")
    private void initWebViewState(Bundle savedInstanceState, String url) {
        // Steps run in order because each reads what the one before it set: the spinner, the
        // container, the web view, then cookie and mixed-content settings on mWebView.
        initLoadingAnimation();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (Const.FORCE_WEBVIEW_DEBUG || DelfiLiteUtil
                .isDebuggable(this)))
            WebView.setWebContentsDebuggingEnabled(true);

        mPullRefreshWebView = initRefreshableContainer();
        mWebView = initRefreshableWebView(mPullRefreshWebView);

        // Accepts third party cookies and mixed content on Android 5 and later
        allow3dPartyCookies();
        allowMixedContent();

        // Load priority is the push url, then saved instance state, then a valid stored page state
        // if enabled, then HOST_URL. The early return keeps the home URL from replacing a restored
        // page.
        if (url != null) {
            mWebView.loadUrl(url);
        } else if (savedInstanceState != null) {
            mWebView.restoreState(savedInstanceState);
        } else {
            if (Const.SAVED_PAGE_STATE_ENABLED) {
                DelfiWebView.PageState pageState = DelfiStorage.loadPageState(this);
                if (pageState.isValid()) {
                    mWebView.restorePageState(pageState);
                    return;
                }
            }
            mWebView.loadUrl(Const.HOST_URL);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back is first offered to the chrome client, then to web history; if neither consumes it,
        // the default handling runs.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (delfiWebChromeClient.onBackPressed()) {
                return true;
            }
            else {
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                    return true;
                }
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    // Timer for checking loader time duration
    public void doTimerTask() {
        // The first run comes after 10000 ms and then repeats every 1000 ms on the timer thread.
        // Each run posts stopSpinner to the main thread, and stopSpinner cancels the task.
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                mSpinnerTimeoutHandler.post(new Runnable() {
                    public void run() {
                        stopSpinner();
                    }
                });
            }
        };

        mSpinnerTimeoutTimer.schedule(mTimerTask, 10000, 1000);
    }

    // This method is called when the options menu is created
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu and inflater are kept so updateOptionsMenu can rebuild the menu from scratch.
        mMenu = menu;
        mMenuInflater = getMenuInflater();
        updateOptionsMenu();
        return true;
    }

    private void setRefreshOption() {
        MenuItem item = mMenu.findItem(R.id.menu_Refresh);
        String title = getString(R.string.menu_refresh);
        item.setTitle(title);
        item.setTitleCondensed(title);
    }

    /**
     * Sets the title from value and saves value only when write is true; menu rebuilds pass false
     * so they just reflect storage.
     */
    private void setPushSwitcher(boolean value, boolean write) {
        mIsPushEnabled = value;
        MenuItem item = mMenu.findItem(R.id.menu_SwitchPush);
        String title = getString(value ? R.string.menu_stoppush
                : R.string.menu_allowpush);
        item.setTitle(title);
        item.setTitleCondensed(title);
        if (write) {
            DelfiStorage.setPushEnabled(this, value);
        }
    }

    private void setNotificationSoundSwitcher(boolean value, boolean write) {
        MenuItem item = mMenu.findItem(R.id.menu_SwitchNotificationSound);
        item.setActionView(android.R.layout.simple_gallery_item);
        String title = getString(value ? R.string.menu_notification_sound_disable
                : R.string.menu_notification_sound_enable);
        item.setTitle(title);
        item.setTitleCondensed(title);
        item.setIcon(value ? android.R.drawable.ic_lock_silent_mode_off
                : android.R.drawable.ic_lock_silent_mode);
        if (write) {
            DelfiStorage.setNotificationSoundEnabled(this, value);
        }
    }

    private void setNotificationVibroSwitcher(boolean value, boolean write) {
        MenuItem item = mMenu.findItem(R.id.menu_SwitchNotificationVibro);
        String title = getString(value ? R.string.menu_notification_vibro_disable
                : R.string.menu_notification_vibro_enable);
        item.setTitle(title);
        item.setTitleCondensed(title);
        item.setIcon(value ? android.R.drawable.radiobutton_on_background
                : android.R.drawable.radiobutton_off_background);
        if (write) {
            // Vibrates for 300 ms as feedback only when the user turns vibration on.
            if (value) {
                // Vibrate for 300 milliseconds
                Vibrator v = (Vibrator) this
                        .getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(300);
            }
            DelfiStorage.setNotificationVibroEnabled(this, value);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each switch toggles its value and saves it. The push toggle flips mIsPushEnabled, which
        // was read from storage at the last menu build.
        int id = item.getItemId();
        if (id == R.id.menu_Refresh) {
            mWebView.reload();
        } else if (id == R.id.menu_SwitchPush) {
            setPushSwitcher(!mIsPushEnabled, true);
        } else if (id == R.id.menu_SwitchNotificationSound) {
            setNotificationSoundSwitcher(
                    !DelfiStorage.isNotificationSoundEnabled(this), true);
        } else if (id == R.id.menu_SwitchNotificationVibro) {
            setNotificationVibroSwitcher(
                    !DelfiStorage.isNotificationVibroEnabled(this), true);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * The menu items update in case of change option settings
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Rebuilt each time the menu opens, so titles follow storage changes made elsewhere.
        updateOptionsMenu();
        return true;
    }

    @SuppressLint("NewApi")
    private void updateOptionsMenu() {
        // mMenu stays null until onCreateOptionsMenu runs, so earlier calls do nothing.
        if (mMenu != null) {
            mMenu.clear();
            mMenuInflater.inflate(R.menu.menu, mMenu);

            setRefreshOption();
            setPushSwitcher(DelfiStorage.isPushEnabled(this), false);
            // The push item is hidden when pushes are compiled out, though its title is still set.
            mMenu.findItem(R.id.menu_SwitchPush).setVisible(Const.USE_PUSHES);
            setNotificationSoundSwitcher(
                    DelfiStorage.isNotificationSoundEnabled(this), false);
            setNotificationVibroSwitcher(
                    DelfiStorage.isNotificationVibroEnabled(this), false);
        }
    }

    /*
     * Used in older devices
     */
    public void setUploadMessage(ValueCallback<Uri> uploadMsg) {
        mUploadMessage = uploadMsg;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        // On Lollipop and later, a cancelled pick or empty data sends null to the callback, and
        // the callback is then cleared. Other request codes go to super here. Below Lollipop they
        // are ignored, and the single-Uri callback is answered instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode == FILECHOOSER_RESULTCODE && mFilePathCallback != null) {
                Uri[] result = null;
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    String dataString = intent.getDataString();
                    if (dataString != null) {
                        result = new Uri[]{Uri.parse(dataString)};
                    }
                }
                mFilePathCallback.onReceiveValue(result);
                mFilePathCallback = null;
            } else {
                super.onActivityResult(requestCode, resultCode, intent);
            }
        } else {
            if (requestCode == FILECHOOSER_RESULTCODE) {
                if (null == mUploadMessage)
                    return;
                Uri result = intent == null || resultCode != RESULT_OK ? null
                        : intent.getData();
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            }
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView's history into the bundle that initWebViewState later restores.
        mWebView.saveState(outState);
    }

    public void startSpinner() {
        loader_rl.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the spinner and cancels any pending timeout task; it also works when no task is
     * pending.
     */
    public void stopSpinner() {
        loader_rl.setVisibility(View.GONE);

        if (mTimerTask != null) {
            Log.d("TIMER", "timer canceled");
            mTimerTask.cancel();
            mTimerTask = null;
        }
    }

    // refresh action for pull-to-refresh
    @Override
    public void onRefresh(PullToRefreshBase<DelfiWebView> refreshView) {
        // Resets the pull header at once instead of waiting for the load, then reloads.
        mPullRefreshWebView.setState(PullToRefreshBase.State.RESET, false);
        mWebView.reload();
    }

    /**
     * Returns its argument so a caller can chain a call such as show().
     */
    public AlertDialog setAlertDialog(AlertDialog mAlertDialog) {
        this.mAlertDialog = mAlertDialog;
        return mAlertDialog;
    }

    /**
     * Opens a chooser for openable images; the pick comes back through onActivityResult with
     * FILECHOOSER_RESULTCODE.
     */
    public void fileChooser(ValueCallback<Uri> uploadMsg) {
        setUploadMessage(uploadMsg);
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, "File Chooser"),
                FILECHOOSER_RESULTCODE);
    }

    @SuppressLint("NewApi")
    public void fileChooserL(ValueCallback<Uri[]> filePathCallback) {
        // A callback still pending is answered with null before being replaced, so the earlier
        // request is closed.
        if (mFilePathCallback != null)
            mFilePathCallback.onReceiveValue(null);
        mFilePathCallback = filePathCallback;
        Intent contentSelectionIntent = new Intent(
                Intent.ACTION_GET_CONTENT);
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentSelectionIntent.setType("image/*");
        startActivityForResult(
                Intent.createChooser(contentSelectionIntent, "File Chooser"),
                FILECHOOSER_RESULTCODE);
    }

    /**
     * Takes a View so it can serve as a click handler; it just opens the options menu.
     */
    public void showOptionsMenu(View view) {
        openOptionsMenu();
    }

    @Override
    protected void onStart() {
        // The page reloads only when no notification URL is pending. With one pending it is still
        // scrolled to the top but not reloaded.
        if (TextUtils.isEmpty(DelfiLiteUtil.getNotificationUrl())) {
            appEnterForeground(true);
        } else {
            appEnterForeground(false);
        }
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer ends its background thread along with the activity.
        mSpinnerTimeoutTimer.cancel();
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Records the background time and removes a splash fade-out that is still pending.
        appEnterBackground();
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
        }
    }

    /**
     * The flag makes this run once per background-to-foreground change. If isTimeToAutoRefresh
     * accepts the saved time, the page scrolls to the top and reloads when refresh is true.
     */
    private void appEnterForeground(boolean refresh) {
        if (isAppWentToBg) {
            isAppWentToBg = false;
            Log.d("State", "app enter foreground");
            if (DelfiLiteUtil.isTimeToAutoRefresh(unixTime)
                    && mWebView != null) {
                mWebView.scrollTo(0, 0);
                if (refresh)
                    mWebView.reload();
            }
        }
    }

    /**
     * The timestamp is taken only on the first stop after a foreground entry, so repeated stops
     * keep the earliest time.
     */
    private void appEnterBackground() {
        if (!isAppWentToBg) {
            isAppWentToBg = true;
            Log.d("State", "app enter background");
            unixTime = System.currentTimeMillis() / 1000L;
        }
    }

    private void allow3dPartyCookies() {
        // Third-party cookies are set per WebView on API 21 and later.
        if (Build.VERSION.SDK_INT >= 21) {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(mWebView, true);
        }
    }

    private void allowMixedContent() {
        // On API 21 and later, an HTTPS page is allowed to load HTTP resources.
        if (Build.VERSION.SDK_INT >= 21) {
            WebSettings webSettings = mWebView.getSettings();
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
    }


}
