/*
 * Checks what DelfiLiteMain keeps between runs: the options menu's switches, the reading position
 * and the reload after a long absence. Each start builds a new activity in the same application,
 * so the preferences one activity writes are what the next one reads, and the order of steps
 * inside each test matters. Time is moved with Robolectric's clock, which the instrumented app
 * code reads.
 */
package ee.fm.delfi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.view.Menu;
import android.widget.PopupMenu;

import ee.fm.delfi.notifications.DelfiNotificationActivity;
import ee.fm.delfi.webkit.DelfiWebView;
import ee.fm.delfi.webkit.JSInterface;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

/** The app's classes are instrumented so that their System.currentTimeMillis() follows Robolectric's clock. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "ee.fm.delfi")
public class DelfiLiteMainStateTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each call is a fresh launch that shares the preferences stored by earlier launches.
     */
    private ActivityController<DelfiLiteMain> start() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(DelfiLiteMain.class, launch).setup();
    }

    private static DelfiWebView web(ActivityController<DelfiLiteMain> c) {
        return (DelfiWebView) c.get().findViewById(R.id.webview);
    }

    private Menu menu(DelfiLiteMain main) {
        // The PopupMenu only supplies a real Menu for the activity to fill.
        Menu menu = new PopupMenu(main, main.findViewById(R.id.webview)).getMenu();
        main.onCreateOptionsMenu(menu);
        return menu;
    }

    /**
     * Returns the title after the selection, which names what the item now offers.
     */
    private String select(DelfiLiteMain main, Menu menu, int id) {
        main.onOptionsItemSelected(menu.findItem(id));
        return menu.findItem(id).getTitle().toString();
    }

    /** Options menu: refresh, push/sound/vibration switches, titles kept across a restart. */
    @Test
    public void optionsMenuSwitchesAndKeepsSettings() {
        ActivityController<DelfiLiteMain> c = start();
        DelfiLiteMain main = c.get();
        Menu menu = menu(main);
        select(main, menu, R.id.menu_Refresh);
        assertEquals(1, shadowOf(web(c)).getReloadInvocations());
        // Push and sound start on, so one toggle turns each of them off, and the title now offers
        // turning them back on.
        assertEquals(app.getString(R.string.menu_allowpush), select(main, menu, R.id.menu_SwitchPush));
        assertEquals(app.getString(R.string.menu_notification_sound_enable), select(main, menu, R.id.menu_SwitchNotificationSound));
        assertEquals(app.getString(R.string.menu_notification_vibro_enable), select(main, menu, R.id.menu_SwitchNotificationVibro));
        // Turning vibration off gives no buzz; turning it back on buzzes for 300 ms, and the title
        // then offers turning it off.
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertFalse(shadowOf(vibrator).isVibrating());
        assertEquals(app.getString(R.string.menu_notification_vibro_disable), select(main, menu, R.id.menu_SwitchNotificationVibro));
        assertEquals(300, shadowOf(vibrator).getMilliseconds());
        // A third toggle turns vibration off again, so the relaunch below sees all three switches
        // off.
        select(main, menu, R.id.menu_SwitchNotificationVibro);

        Menu after = menu(start().get());
        assertEquals(app.getString(R.string.menu_allowpush), after.findItem(R.id.menu_SwitchPush).getTitle());
        assertEquals(app.getString(R.string.menu_notification_sound_enable), after.findItem(R.id.menu_SwitchNotificationSound).getTitle());
        assertEquals(app.getString(R.string.menu_notification_vibro_enable), after.findItem(R.id.menu_SwitchNotificationVibro).getTitle());
    }

    /** Reading position: saved with the activity's state (page, or the page script's URL less its offset), restored when it is recreated and on the next start until its TTL. */
    @Test
    public void readingPositionRestoredUntilTtl() {
        ActivityController<DelfiLiteMain> c = start();
        web(c).loadUrl("http://portal.example/a");
        shadowOf(web(c)).pushEntryToHistory("http://portal.example/a");
        web(c).scrollTo(0, 500);
        c.recreate();
        // Recreation brings the page back from the saved instance state.
        assertEquals("http://portal.example/a", web(c).getUrl());

        DelfiWebView next = web(start());
        // A new start reloads the saved page and, once drawn, scrolls back to 500.
        assertEquals("http://portal.example/a", shadowOf(next).getLastLoadedUrl());
        assertEquals(500, drawnScroll(next));

        // Past the TTL the saved state is stale, so the start loads the host page.
        ShadowSystemClock.advanceBy(Duration.ofMillis(Const.SAVED_PAGE_STATE_TTL + 1000));
        c = start();
        assertEquals(Const.HOST_URL, shadowOf(web(c)).getLastLoadedUrl());
        shadowOf(web(c)).getWebViewClient().onPageStarted(web(c), Const.HOST_URL, null);
        ((JSInterface) shadowOf(web(c)).getJavascriptInterface("delfi_defaultJSInterface")).changedURL("http://portal.example/b", 100);
        // The page script reported URL b at offset 100; with scroll 150 the saved offset is 150 -
        // 100 = 50, which the next start restores.
        web(c).scrollTo(0, 150);
        c.saveInstanceState(new Bundle());
        next = web(start());
        assertEquals("http://portal.example/b", shadowOf(next).getLastLoadedUrl());
        assertEquals(50, drawnScroll(next));
    }

    private static int drawnScroll(DelfiWebView w) {
        // Draws the view, then lets 200 ms of queued main-thread work run before reading the
        // scroll.
        w.draw(new Canvas());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return w.getScrollY();
    }

    /** Back to the foreground: top and reload after 5 minutes away, not after less or when a notification brings it back. */
    @Test
    public void foregroundAfterLongAbsenceReloads() {
        ActivityController<DelfiLiteMain> c = start();
        DelfiWebView w = web(c);
        w.scrollTo(0, 500);
        // Six minutes away is at least five, so the page goes back to the top and reloads once.
        away(c, 6).restart();
        assertEquals(0, w.getScrollY());
        assertEquals(1, shadowOf(w).getReloadInvocations());
        // Four minutes is too short, so there is still only one reload.
        away(c.resume(), 4).restart();
        assertEquals(1, shadowOf(w).getReloadInvocations());
        away(c.resume(), 6);
        // Opening the notification screen with a URL during a six-minute absence means no reload
        // on return.
        Robolectric.buildActivity(DelfiNotificationActivity.class,
                new Intent().putExtra("url", "http://portal.example/a")).setup();
        c.restart();
        assertEquals(1, shadowOf(w).getReloadInvocations());
        // A plain six-minute absence reloads again, which makes two.
        away(c.resume(), 6).restart();
        assertEquals(2, shadowOf(w).getReloadInvocations());
    }

    private static ActivityController<DelfiLiteMain> away(ActivityController<DelfiLiteMain> c, int minutes) {
        // Pause and stop come first, so the clock moves while the activity is in the background.
        c.pause().stop();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(minutes));
        return c;
    }
}
