/*
 * Checks the push path. A Parse receive broadcast with a com.parse.Data JSON payload becomes a
 * notification tagged by its push hash, and opening it shows DelfiNotificationActivity. That
 * activity's Show button opens the pushed URL in DelfiLiteMain. DelfiStorage settings decide
 * whether pushes notify at all and whether sound and vibration are used. The helpers build and
 * send the payload, read the notification back by hash, start the main activity and read the URL
 * its web view last loaded.
 */
package ee.fm.delfi.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import android.widget.TextView;

import ee.fm.delfi.Const;
import ee.fm.delfi.DelfiLiteMain;
import ee.fm.delfi.DelfiLiteUtil;
import ee.fm.delfi.DelfiStorage;
import ee.fm.delfi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    private static final String URL = "http://portal.example/a";
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Builds the payload text exactly and leaves out push_hash when hash is null. Tests compare
     * extras against this string, so its key order matters.
     */
    private static String json(String url, String hash) {
        return "{\"alert\":\"Hi\",\"url\":\"" + url + "\"" + (hash == null ? "" : ",\"push_hash\":\"" + hash + "\"") + "}";
    }

    private Notification push(String url, String hash) {
        // Broadcast to the app's own package with the Parse receive action and the payload in
        // com.parse.Data.
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("com.parse.Data", json(url, hash)));
        // Runs the receiver's main-thread work before the notification is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // Looked up by the hash as tag and the id generated from it. Gives null when nothing was
        // posted under that tag and id.
        return shadowOf(nm).getNotification(hash, DelfiLiteUtil.generateNotificationId(hash));
    }

    private ActivityController<DelfiLiteMain> main(Intent intent) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        return Robolectric.buildActivity(DelfiLiteMain.class, intent).setup();
    }

    private static String loaded(ActivityController<DelfiLiteMain> c) {
        // The last URL Robolectric recorded being loaded into the activity's web view.
        return shadowOf((android.webkit.WebView) c.get().findViewById(R.id.webview)).getLastLoadedUrl();
    }

    /** Push: the payload becomes a notification (app label, alert) tagged and numbered by its hash; none while off or without a hash. */
    @Test
    public void pushBecomesNotification() {
        // A push while disabled, then a push without a hash while enabled: neither may notify.
        DelfiStorage.setPushEnabled(app, false);
        push(URL, "h1");
        DelfiStorage.setPushEnabled(app, true);
        push(URL, null);
        assertEquals(0, shadowOf(nm).size());

        // The same hash h1 now notifies, with the app label as title and the alert as text.
        Notification n = push(URL, "h1");
        assertEquals(app.getString(R.string.app_name), shadowOf(n).getContentTitle());
        assertEquals("Hi", shadowOf(n).getContentText());
    }

    /** Opening: the popup shows the push; Show opens its URL in DelfiLiteMain (running or fresh) and clears the notification. */
    @Test
    public void openingNotificationLoadsPushedUrl() {
        // The main activity is already running, so the newIntent path can be checked later.
        ActivityController<DelfiLiteMain> running = main(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // The notification opens the popup activity, which carries the whole original payload.
        Intent popupIntent = shadowOf(push(URL, "h1").contentIntent).getSavedIntent();
        assertEquals(DelfiNotificationActivity.class.getName(), popupIntent.getComponent().getClassName());
        assertEquals(json(URL, "h1"), popupIntent.getStringExtra("com.parse.Data"));

        DelfiNotificationActivity popup = Robolectric.buildActivity(DelfiNotificationActivity.class, popupIntent).setup().get();
        // The popup text joins the alert and the URL as "alert: url".
        assertEquals("Hi: " + URL, ((TextView) popup.findViewById(R.id.text_message)).getText().toString());
        popup.findViewById(R.id.button_show).performClick();
        // Show starts DelfiLiteMain with the same payload and cancels the notification.
        Intent open = shadowOf(popup).getNextStartedActivity();
        assertEquals(DelfiLiteMain.class.getName(), open.getComponent().getClassName());
        assertEquals(json(URL, "h1"), open.getStringExtra("com.parse.Data"));
        assertEquals(0, shadowOf(nm).size());

        // Both delivery paths must load the URL: a new intent to the running activity and a fresh
        // launch with that intent.
        running.newIntent(new Intent(open));
        assertEquals(URL, loaded(running));
        assertEquals(URL, loaded(main(open)));
    }

    /** Sound and vibration follow the settings; each hash keeps its own popup extras. */
    @Test
    public void notificationFollowsSettingsAndHash() {
        // Both settings off gives no sound and no vibrate default. Both on gives the default
        // notification ringtone and the vibrate default.
        DelfiStorage.setNotificationSoundEnabled(app, false);
        DelfiStorage.setNotificationVibroEnabled(app, false);
        Notification quiet = push(URL, "h1");
        assertNull(quiet.sound);
        assertEquals(0, quiet.defaults & Notification.DEFAULT_VIBRATE);
        DelfiStorage.setNotificationSoundEnabled(app, true);
        DelfiStorage.setNotificationVibroEnabled(app, true);
        Notification loud = push("http://portal.example/b", "h2");
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), loud.sound);
        assertEquals(Notification.DEFAULT_VIBRATE, loud.defaults & Notification.DEFAULT_VIBRATE);
        // Checked after h2 was posted with another URL: h1's intent must still carry its own URL.
        assertEquals(URL, shadowOf(quiet.contentIntent).getSavedIntent().getStringExtra("url"));
    }

    /** Pushed URLs: javascript: falls back to HOST_URL, a plain intent changes nothing, com.parse.Data alone loads its URL. */
    @Test
    public void pushedUrlRules() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // A javascript: URL in the launch payload is not loaded, and HOST_URL is loaded in its
        // place.
        ActivityController<DelfiLiteMain> c = main(new Intent(launch).putExtra("com.parse.Data", json("javascript:alert(1)", "h1")));
        assertEquals(Const.HOST_URL, loaded(c));
        ((android.webkit.WebView) c.get().findViewById(R.id.webview)).loadUrl(URL);
        // A plain launch intent leaves the page the view already had.
        c.newIntent(launch);
        assertEquals(URL, loaded(c));
        // A payload with an ordinary URL loads that URL, even though it reuses hash h1.
        c.newIntent(new Intent(launch).putExtra("com.parse.Data", json("http://portal.example/b", "h1")));
        assertEquals("http://portal.example/b", loaded(c));
    }
}
