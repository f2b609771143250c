/*
 * Drives one freshly launched DelfiLiteMain per test through its WebView's two clients, which are
 * taken from the Robolectric shadow after setup. The tests call the clients' callbacks directly,
 * as the WebView would. They then check the shadow's record of loads, reloads and back steps, the
 * started intents and the visibility of layout views. They cover the first load, the spinner and
 * error page, external links, Back with a fullscreen video, pull-to-refresh and the file chooser.
 */
package ee.fm.delfi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import ee.fm.delfi.webkit.DelfiWebView;
import ee.fm.delfi.webkit.PullToRefreshJSInterface;
import ee.fm.delfi.webkit.PullToRefreshWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class DelfiLiteMainTest {

    private Application app;
    private DelfiLiteMain main;
    private DelfiWebView web;
    private ShadowWebView sweb;
    private WebViewClient client;
    private WebChromeClient chrome;

    /**
     * Runs before each test, so every test starts from a new activity.
     */
    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        main = Robolectric.buildActivity(DelfiLiteMain.class, launch).setup().get();
        web = main.findViewById(R.id.webview);
        sweb = shadowOf(web);
        client = sweb.getWebViewClient();
        chrome = sweb.getWebChromeClient();
    }

    private int visibility(int id) {
        return main.findViewById(id).getVisibility();
    }

    /** The launcher loads the host page with the app's user agent, the page bridges already registered. */
    @Test
    public void startLoadsHostWithUserAgentAndBridges() throws Exception {
        assertEquals(Const.HOST_URL, sweb.getLastLoadedUrl());
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        // The user agent must end with a space, EmbeddedBrowser/Delfi/, the version name, a space
        // and the app's label; with version 2.1 and label App that is " EmbeddedBrowser/Delfi/2.1
        // App".
        assertTrue(web.getSettings().getUserAgentString().endsWith(
                " EmbeddedBrowser/Delfi/" + version + " " + app.getString(app.getApplicationInfo().labelRes)));
        assertNotNull("registered before the first load", sweb.getJavascriptInterface("delfi_defaultJSInterface"));
        assertNotNull(sweb.getJavascriptInterface("delfi_PTR_JSInterface"));
    }

    /** The spinner follows page start and load end; a failed load shows the error page. */
    @Test
    public void spinnerFollowsLoadAndErrorShowsErrorPage() {
        // Progress 100 hides the loader, and a page start shows it again.
        chrome.onProgressChanged(web, 100);
        assertEquals(View.GONE, visibility(R.id.loader_rl));
        client.onPageStarted(web, Const.HOST_URL, null);
        assertEquals(View.VISIBLE, visibility(R.id.loader_rl));
        // -2 is WebViewClient.ERROR_HOST_LOOKUP; the error asset loads and the loader hides.
        client.onReceivedError(web, -2, "offline", Const.HOST_URL);
        assertEquals("file:///android_asset/error_page.html", sweb.getLastLoadedUrl());
        assertEquals(View.GONE, visibility(R.id.loader_rl));
    }

    /** Tel, mailto and market go to other apps, http stays in the WebView; no app for them is no crash, no dialer a dialog. */
    @Test
    public void linksGoToTheirApps() {
        // tel opens the dialer with ACTION_DIAL rather than placing a call.
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:5551234"));
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5551234", dial.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:news@portal.example"));
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:news@portal.example", mail.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(web, "market://details?id=x"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
        // http also returns true, but it loads in this WebView and starts no activity.
        assertTrue(client.shouldOverrideUrlLoading(web, "http://portal.example/a"));
        assertEquals("http://portal.example/a", sweb.getLastLoadedUrl());
        assertNull(shadowOf(app).getNextStartedActivity());

        // From here Robolectric starts only activities that resolve, so these intents find no app.
        // mailto and market fail quietly, and tel shows a dialog once the queued main-thread work
        // runs.
        shadowOf(app).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:news@portal.example"));
        assertTrue(client.shouldOverrideUrlLoading(web, "market://details?id=x"));
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:5551234"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("GSM not found!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    /** Back closes a fullscreen video first, then goes back in history. */
    @Test
    public void backClosesVideoThenGoesBack() {
        boolean[] hidden = {false};
        // The lambda is the CustomViewCallback and records that the video was hidden.
        chrome.onShowCustomView(new View(main), () -> hidden[0] = true);
        assertEquals(View.VISIBLE, visibility(R.id.videoFullScreen));
        sweb.setCanGoBack(true);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first Back only closes the video: the callback is called, the video layout is gone,
        // the container is shown and there is no step back in history.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertTrue(hidden[0]);
        assertEquals(View.GONE, visibility(R.id.videoFullScreen));
        assertEquals(View.VISIBLE, visibility(R.id.webView1));
        assertEquals(0, sweb.getGoBackInvocations());
        // The second Back, with no video open, goes back in history.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, sweb.getGoBackInvocations());
    }

    /** Pulling reloads; page script turns pull-to-refresh off and on. */
    @Test
    public void pullRefreshesAndPageScriptTogglesIt() {
        PullToRefreshWebView container = main.findViewById(R.id.webView1);
        int reloads = sweb.getReloadInvocations();
        // Calls the refresh listener directly, as a pull would.
        main.onRefresh(container);
        assertEquals(reloads + 1, sweb.getReloadInvocations());
        client.onPageStarted(web, Const.HOST_URL, null);
        PullToRefreshJSInterface ptr = (PullToRefreshJSInterface) sweb.getJavascriptInterface("delfi_PTR_JSInterface");
        ptr.enablePullToRefresh(false);
        assertFalse(container.isPullToRefreshEnabled());
        // Disabling also sets the container's mode to DISABLED.
        assertEquals(PullToRefreshBase.Mode.DISABLED, container.getMode());
        ptr.enablePullToRefresh(true);
        assertTrue(container.isPullToRefreshEnabled());
    }

    /** A file input opens the chooser; the picked file, or null on cancel, goes back to the page. */
    @Test
    public void fileChooserResultReachesPage() {
        // The sentinel tells an answer of null apart from no answer at all.
        Object[] got = {"none"};
        ValueCallback<Uri[]> page = v -> got[0] = v;
        // true means the activity, not the WebView, will answer the page.
        assertTrue(chrome.onShowFileChooser(web, page, null));
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Uri picked = Uri.parse("content://media.portal.example/1");
        // RESULT_OK with a data Uri reaches the page as a one-element array.
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, (Uri[]) got[0]);

        chrome.onShowFileChooser(web, page, null);
        // A cancel still answers the page, with null.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(got[0]);
    }
}
