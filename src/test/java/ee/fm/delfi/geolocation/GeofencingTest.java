/*
 * Checks geofencing and location updates under Robolectric, reading state back through
 * LocationServices. The first test launches the main activity against a local PortalBackend and
 * waits for the fetched regions to be registered. It then fires Enter and Exit transitions through
 * the registered PendingIntent and the intent service, checking the events posted to the backend
 * and the notifications. The second test feeds DelfiGeoLocationManager mock fixes through enable,
 * one-shot updates and disable.
 */
package ee.fm.delfi.geolocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import ee.fm.delfi.DelfiLiteMain;
import ee.fm.delfi.DelfiLiteUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import portal.backend.PortalBackend;

@RunWith(RobolectricTestRunner.class)
public class GeofencingTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The app registers the fetched regions; Enter posts the event and notifies, Exit only posts. */
    @Test
    public void regionsRegisteredAndTransitionsReported() throws Exception {
        PortalBackend backend = PortalBackend.start("stubs/backend/portal-data.json");
        backend.proxyThisJvm();
        try {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
            // Launching the main activity with its launcher intent is what makes the app fetch and
            // register the regions, and setup() runs it through to resumed.
            Robolectric.buildActivity(DelfiLiteMain.class,
                    app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
            // Polls up to 100 times, 50 ms apart, until at least one geofence is registered.
            for (int i = 0; i < 100 && LocationServices.GeofencingApi.getGeofences().isEmpty(); i++) idle();
            List<String> ids = new ArrayList<String>();
            for (Geofence g : LocationServices.GeofencingApi.getGeofences()) ids.add(g.getRequestId());
            // Expected in the order the regions appear in the backend's data file.
            assertEquals(Arrays.asList("exampleton-square", "exampleton-harbour"), ids);

            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // Enter for the square: the app posts an enter event and then gets the region's
            // notification from the backend.
            transition(Geofence.GEOFENCE_TRANSITION_ENTER, "exampleton-square");
            DelfiGeofencingIntentService.mContextRef.clear(); // the receiver's context collected before the answer
            for (int i = 0; i < 100 && shadowOf(nm).size() == 0; i++) idle();
            assertEquals("You are on the town square: see what is on today",
                    shadowOf(shadowOf(nm).getNotification("geo-square-1", DelfiLiteUtil.generateNotificationId("geo-square-1"))).getContentText());
            // The first event received is the enter, kept as the raw JSON the app posted.
            String enter = backend.getEvents().get(0);
            assertTrue(enter, enter.contains("\"event\":\"enter\"") && enter.contains("\"region_id\":\"exampleton-square\""));

            // Cleared so that the size check below sees only what Exit might post.
            nm.cancelAll();
            transition(Geofence.GEOFENCE_TRANSITION_EXIT, "exampleton-harbour");
            // Waits for the second event, which must be an exit.
            for (int i = 0; i < 100 && backend.getEvents().size() < 2; i++) idle();
            assertTrue(backend.getEvents().get(1).contains("\"event\":\"exit\""));
            // A shorter wait of at most 10 idles, after which Exit must have produced no
            // notification.
            for (int i = 0; i < 10 && shadowOf(nm).size() == 0; i++) idle();
            assertEquals(0, shadowOf(nm).size());
        } finally {
            // Unregisters through the app's PendingIntent so later tests start with no geofences.
            LocationServices.GeofencingApi.removeGeofences(null, LocationServices.GeofencingApi.getPendingIntent());
            backend.stop();
        }
    }

    /** Updates reach the listener while enabled (a one-shot request too) and stop on disable, a one-shot too. */
    @Test
    public void locationManagerEnableDisableAndOneShot() {
        DelfiGeoLocationManager manager = new DelfiGeoLocationManager(app, 1, LocationRequest.PRIORITY_HIGH_ACCURACY);
        List<Double> got = new ArrayList<Double>();
        // The listener records only latitudes, which the fixes below use as markers 1 to 5.
        manager.setLocationListener(location -> got.add(location.getLatitude()));
        manager.enable();
        // Mock fix with latitude 1, longitude 25.5 and accuracy 10: it becomes the current
        // location and is delivered first.
        manager.setMockLocation(1, 25.5, 10f);
        assertEquals(25.5, manager.getLocation().getLongitude(), 0);
        // One-shot request while enabled. The device fixes 2 and 3 that follow still reach the
        // listener, the last being 3.
        manager.updateLocation();
        deviceFix(2);
        deviceFix(3);
        // Only the first and last values are checked, so repeated fixes in between do not matter.
        assertTrue(got.toString(), got.get(0) == 1 && got.get(got.size() - 1) == 3);

        // After disable, neither device fixes nor a one-shot request may reach the listener.
        manager.disable();
        got.clear();
        deviceFix(4);
        manager.updateLocation();
        deviceFix(5);
        assertTrue(got.isEmpty());
    }

    /**
     * Acts as the platform firing a geofence. The fill-in intent carries the transition and region
     * id and is sent through the app's registered PendingIntent.
     */
    private void transition(int transition, String regionId) throws Exception {
        Intent fillIn = new Intent().putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                .putExtra(GeofencingEvent.EXTRA_REQUEST_IDS, new String[] { regionId });
        LocationServices.GeofencingApi.getPendingIntent().send(app, 0, fillIn);
        idle();
        // Robolectric only records started services, so the test builds the intent service itself
        // and calls handleIntent.
        Robolectric.buildIntentService(DelfiGeofencingIntentService.class, shadowOf(app).getNextStartedService())
                .create().handleIntent();
    }

    /**
     * Feeds a fused-location fix in which only the latitude is set.
     */
    private static void deviceFix(double latitude) {
        Location location = new Location("flp");
        location.setLatitude(latitude);
        LocationServices.FusedLocationApi.setMockLocation(null, location);
    }

    /**
     * The sleep lets background threads progress, and the idle then runs what they posted to the
     * main looper.
     */
    private static void idle() throws InterruptedException {
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
