package ee.fm.delfi;

import android.app.Application;

import com.parse.Parse;

import ee.fm.delfi.beaconkit.DelfiReflectiveBeaconsManager;

/**
 * Starts Parse, with the keys of the manifest's meta-data, and the beacon monitoring.
 */
public class DelfiApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Parse.initialize(this);
        // Nothing keeps this instance; building it is what starts the monitoring.
        new DelfiReflectiveBeaconsManager(this);
    }
}
