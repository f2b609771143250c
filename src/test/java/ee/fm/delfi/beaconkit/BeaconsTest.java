/*
 * End-to-end check of the beacon path. The test drives AltBeacon's monitoring and ranging
 * callbacks by hand and lets the app send the ranged beacon to a local PortalBackend. It then
 * checks the notification built from the backend's answer and the intent that opens it. The
 * backend takes over the JVM's https traffic only for the test body and is stopped in finally.
 */
package ee.fm.delfi.beaconkit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import ee.fm.delfi.DelfiLiteMain;
import ee.fm.delfi.TestDelfiApplication;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import portal.backend.PortalBackend;

/** AltBeacon is on the test runtime classpath only: reached by reflection, as the app does. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BeaconsTest.BleDeviceApplication.class)
public class BeaconsTest {
    /**
     * Id 1 of the ranged beacon. The backend must record it followed by major 1 and minor 2.
     */
    private static final String UUID = "6a1c3f0e-52b4-4d8e-9f27-3b8c1d0e7a45";

    /** AltBeacon ignores bind() on a device without Bluetooth LE, as Robolectric's is. */
    public static class BleDeviceApplication extends TestDelfiApplication {
        @Override public void onCreate() {
            // Set before super.onCreate() so the device reports Bluetooth LE by the time the
            // application's own startup runs.
            shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
            super.onCreate();
        }
    }

    /** Entering the region starts ranging; ranged beacons go to the backend, whose answer is notified. */
    @Test
    public void rangedBeaconBecomesNotification() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        // AltBeacon's per-application singleton, so its monitored regions and notifiers are the
        // ones the app registered.
        Object beacons = Class.forName("org.altbeacon.beacon.BeaconManager")
                .getMethod("getInstanceForApplication", Context.class).invoke(null, app);
        PortalBackend backend = PortalBackend.start("stubs/backend/portal-data.json");
        backend.proxyThisJvm();
        try {
            // Takes the first monitored region, which relies on the app monitoring at least one.
            Object region = ((Collection<?>) call(beacons, "getMonitoredRegions")).iterator().next();
            // Every monitoring notifier is told the region was entered, and that is what starts
            // ranging.
            for (Object notifier : (Collection<?>) call(beacons, "getMonitoringNotifiers")) call(notifier, "didEnterRegion", region);
            Collection<?> rangers = (Collection<?>) call(beacons, "getRangingNotifiers");
            // The Builder's setters each return the builder, so the calls chain up to build().
            Object builder = Class.forName("org.altbeacon.beacon.Beacon$Builder").newInstance();
            Object beacon = call(call(call(call(builder, "setId1", UUID), "setId2", "1"), "setId3", "2"), "build");
            // Only the first ranging notifier is handed the one-beacon list.
            call(rangers.iterator().next(), "didRangeBeaconsInRegion", Collections.singletonList(beacon), region);
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // Waits up to about 5 s (100 × 50 ms) for notification id 1, idling the main looper so
            // the work posted there runs.
            for (int i = 0; i < 100 && shadowOf(nm).getNotification(1) == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The backend records each beacon of a request as "uuid major minor".
            assertEquals(Collections.singletonList(UUID + " 1 2"), backend.getBeaconIds());
            Notification n = shadowOf(nm).getNotification(1);
            assertEquals("Welcome to the newsroom cafe", shadowOf(n).getContentText());
            Intent open = shadowOf(n.contentIntent).getSavedIntent();
            assertEquals(DelfiLiteMain.class.getName(), open.getComponent().getClassName());
            // The backend's URL reaches DelfiLiteMain inside the com.parse.Data JSON, the same
            // extra that pushes use.
            assertEquals("http://portal.example/newsroom/cafe", new JSONObject(open.getStringExtra("com.parse.Data")).get("url"));
        } finally {
            backend.stop();
        }
    }

    /**
     * Invokes the first public method with a matching name and argument count. Overloads of equal
     * count are not told apart, and no match throws NoSuchMethodException.
     */
    private static Object call(Object target, String name, Object... args) throws Exception {
        for (Method m : target.getClass().getMethods())
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) return m.invoke(target, args);
        throw new NoSuchMethodException(name);
    }
}
