/*
 * Starts the app inside Robolectric against a local backend filled from a stub data file and waits
 * for the geofences to register. It then prints the loaded URL, the user agent, whether three
 * views are visible and each registered geofence. It asserts nothing and is run only for its
 * output.
 */
package ee.fm.delfi;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;

import ee.fm.delfi.webkit.DelfiWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import portal.backend.PortalBackend;

/**
 * The app's start: plays the host's part (the backend replacement, the launcher intent) and prints
 * what the started screen shows. Run it with the command in README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        PortalBackend backend = PortalBackend.start("stubs/backend/portal-data.json");
        backend.proxyThisJvm();
        // The finally block stops the backend even if setup or printing throws.
        try {
            Application app = RuntimeEnvironment.getApplication();
            // Granted before setup, so the activity starts with network-state access.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // setup runs create, start and resume with the launcher intent.
            DelfiLiteMain main = Robolectric.buildActivity(DelfiLiteMain.class, launch).setup().get();
            // Polls at most 100 times, 50 ms apart, for about 5 seconds in all, running queued
            // main-thread work each time. It stops as soon as a geofence is registered; if none
            // appears, the printing goes on with an empty list.
            for (int i = 0; i < 100 && LocationServices.GeofencingApi.getGeofences().isEmpty(); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }

            DelfiWebView webView = (DelfiWebView) main.findViewById(R.id.webview);
            System.out.println("Started: " + main.getComponentName().getClassName());
            System.out.println("URL loaded: " + shadowOf(webView).getLastLoadedUrl());
            System.out.println("User agent: " + webView.getSettings().getUserAgentString());
            System.out.println("Splash visible: " + isVisible(main, R.id.splash));
            System.out.println("Loader visible: " + isVisible(main, R.id.loader_rl));
            System.out.println("Menu button visible: " + isVisible(main, R.id.button_menu));
            System.out.println("Geofences registered:");
            for (Geofence geofence : LocationServices.GeofencingApi.getGeofences()) {
                System.out.println("  " + geofence);
            }
        } finally {
            backend.stop();
        }
    }

    private static boolean isVisible(DelfiLiteMain main, int id) {
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
