/*
 * Checks the JavaScript bridge that the main activity's web view exposes as
 * "delfi_defaultJSInterface": the device id, the ad-free token, popup layers and sharing. Before
 * each test, setup launches DelfiLiteMain, reports a page start on HOST_URL and takes the bridge
 * object from the web view. Each test then calls the bridge's methods directly, as page script
 * would. Results are read from Robolectric's records of loads, popup windows and started
 * activities.
 */
package ee.fm.delfi.webkit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import ee.fm.delfi.Const;
import ee.fm.delfi.DelfiLiteMain;
import ee.fm.delfi.R;
import ee.fm.delfi.socialkit.DelfiSocialHelper;
import ee.fm.delfi.socialkit.DelfiSocialNetInfo;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PageBridgeTest {

    private Application app;
    /**
     * Set by start() before each test.
     */
    private DelfiWebView web;
    private JSInterface bridge;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        web = Robolectric.buildActivity(DelfiLiteMain.class, launch).setup().get().findViewById(R.id.webview);
        // The view's client sees a page start on the host before the bridge is read.
        shadowOf(web).getWebViewClient().onPageStarted(web, Const.HOST_URL, null);
        // Cast to JSInterface so the tests can call its methods from Java.
        bridge = (JSInterface) shadowOf(web).getJavascriptInterface("delfi_defaultJSInterface");
    }

    /** getIMEI keeps one id; the ad-free token goes as X-ADF to the host's pages only. */
    @Test
    public void idAndAdFreeTokenAreKept() {
        // The id must be non-empty and the same on the second call.
        String id = bridge.getIMEI();
        assertFalse(id.isEmpty());
        assertEquals(id, bridge.getIMEI());

        // Before activateAdFree, a host page load carries no extra headers.
        web.loadUrl("http://m.portal.example/x");
        assertNull(shadowOf(web).getLastAdditionalHttpHeaders());
        // With the token given through the bridge, a host subdomain page gets X-ADF and another
        // site gets none.
        bridge.activateAdFree("token-1");
        web.loadUrl("http://m.portal.example/x");
        assertEquals("token-1", shadowOf(web).getLastAdditionalHttpHeaders().get("X-ADF"));
        web.loadUrl("http://other.example/");
        assertNull(shadowOf(web).getLastAdditionalHttpHeaders());
    }

    /** openLayer shows a popup WebView of the portal's url, not of another site's; its X closes it. */
    @Test
    public void layerOpensAndItsXClosesIt() {
        // The layer work is posted to the main thread, so the looper is idled before the popup is
        // looked for.
        bridge.openLayer("http://portal.example/layer");
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow layer = shadowOf(app).getLatestPopupWindow();
        assertTrue(layer.isShowing());
        // The content is a FrameLayout whose child 0 is the layer's web view and child 1 the close
        // control.
        FrameLayout holder = (FrameLayout) layer.getContentView();
        assertEquals("http://portal.example/layer", shadowOf((DelfiWebView) holder.getChildAt(0)).getLastLoadedUrl());
        holder.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(layer.isShowing());

        // Another site's URL opens no new popup, so the latest popup is still the closed one.
        bridge.openLayer("http://other.example/layer");
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(layer, shadowOf(app).getLatestPopupWindow());
    }

    /** sharePayload: SMS, e-mail to the recipients, web share in the WebView; bad arguments and unknown targets start nothing. */
    @Test
    public void sharePayloadReachesTargets() {
        DelfiSocialHelper.setContext(null); // as in a new process: the helper keeps its first context
        String json = "{\"url\":\"http://portal.example/a\",\"title\":\"T\",\"text\":\"X\"}";
        // SMS share: a view intent of the SMS type whose body is the title, the URL and the text
        // on separate lines.
        bridge.sharePayload("sms", json);
        Intent sms = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals("T\nhttp://portal.example/a\nX", sms.getStringExtra("sms_body"));

        // Recipients are set only for the e-mail share and cleared right after it, before the
        // chooser is inspected.
        DelfiSocialHelper.addRecipients(Arrays.asList("a@portal.example", "b@portal.example"));
        bridge.sharePayload("email", json);
        DelfiSocialHelper.clearRecipients();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The mailto SENDTO intent sits inside the chooser, with the title as subject and both
        // recipients.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("T", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertArrayEquals(new String[] { "a@portal.example", "b@portal.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // Facebook is shared by loading its share URL plus the page URL in the same web view.
        bridge.sharePayload(DelfiSocialNetInfo.Facebook.NAME, json);
        assertEquals(DelfiSocialNetInfo.Facebook.SHARE_URL + "http://portal.example/a", shadowOf(web).getLastLoadedUrl());

        // An unknown name, "undefined" and null must start nothing. One null check covers all
        // three because the earlier getNextStartedActivity calls took the activities already
        // started.
        bridge.sharePayload("Pigeon", json);
        bridge.sharePayload("undefined", json);
        bridge.sharePayload(null, json);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
