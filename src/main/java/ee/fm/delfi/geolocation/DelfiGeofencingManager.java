package ee.fm.delfi.geolocation;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import ee.fm.delfi.Const;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper for GoogleApiClient, Location and Geofencing Play Services, for easier initialization of Geofencing API
 */
public class DelfiGeofencingManager implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, ResultCallback<Status> {
    private static final String LOG_TAG = "Delfi Geofence Manager";
    public static final int FENCING_API_PENDING_ID = 7779;
    private PendingIntent mGeofenceIntent;

    private GoogleApiClient mGoogleApiClient;
    private int mInitialTriggers = Geofence.GEOFENCE_TRANSITION_ENTER |
            Geofence.GEOFENCE_TRANSITION_EXIT | Geofence.GEOFENCE_TRANSITION_DWELL;
    private String mGeofenceId = DelfiGeofencingManager.class.getName();
    private int mInterval = 15*1000; //ms
    private ArrayList<Geofence> mGeofences = new ArrayList<Geofence>();
    private boolean mIsPrivateAPIClient = false;

    public DelfiGeofencingManager(Context context, int updatesIntervalmillis, int initialTriggers) {
        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        // Only a client built here is marked private, so disable() disconnects it but leaves a
        // caller-supplied client connected.
        mIsPrivateAPIClient = true;
        init(mGoogleApiClient, updatesIntervalmillis, initialTriggers);
    }
    /**
     * Constructor
     * @param googleApiClient {@link com.google.android.gms.common.api.GoogleApiClient}
     * @param interval notification polling frequency
     * @param initialTriggers the mask for triggers when the geofence is crossed
     */
    public DelfiGeofencingManager(GoogleApiClient googleApiClient, int interval, int initialTriggers) {
        // The caller owns this client and must route its connection callbacks here if onConnected
        // is to add the geofences.
        init(googleApiClient, interval, initialTriggers);
    }

    public DelfiGeofencingManager(GoogleApiClient googleApiClient, int initialTriggers) {
        this(googleApiClient, -1, initialTriggers);
    }

    public DelfiGeofencingManager(Context context, int initialTriggers) {
        this(context, -1, initialTriggers);
    }

    private void init(GoogleApiClient googleApiClient, int interval, int initialTriggers) {
        this.mGoogleApiClient = googleApiClient;
        // A negative interval keeps the 15000 ms default, so the -1 passed by the shorter
        // constructors means "use the default".
        this.mInterval = interval < 0 ? this.mInterval : interval;
        // Zero or a negative mask keeps the default of enter, exit and dwell; any positive value
        // replaces it entirely.
        if (initialTriggers > 0) this.mInitialTriggers = initialTriggers;
    }

    /**
     * Add Geofence object to the geofence list
     * @param geofence
     * @return true if the geofence was not in the list yet and has been added
     */
    public boolean addGeofence( Geofence geofence) {
        // Duplicates are judged by Geofence.equals, so a second, equal fence returns false and the
        // list is left unchanged.
        return !mGeofences.contains(geofence) && mGeofences.add(geofence);
    }

    /**
     * Generate a Geofence object and add it to the geofence list
     * @param requestId the Geofence uniq ID
     * @param region {@link DelfiGeofenceRegion}
     * @param notificationResponsiveness {@link Geofence.Builder#setNotificationResponsiveness(int)}
     * @param loiteringDelay {@link Geofence.Builder#setLoiteringDelay(int)}
     * @param expiration expiration interval
     * @return boolean
     */
    public boolean addGeofence(String requestId, DelfiGeofenceRegion region, int notificationResponsiveness,
                               int loiteringDelay, long expiration) {
        Geofence geofence = new Geofence.Builder()
                .setRequestId(requestId)
                .setLoiteringDelay(loiteringDelay)
                .setExpirationDuration(expiration < 1 ? Geofence.NEVER_EXPIRE : expiration)
                .setNotificationResponsiveness(notificationResponsiveness)
                .setTransitionTypes(mInitialTriggers)
                .setCircularRegion(region.latitude(), region.longitude(), region.radius())
                .build();
        return addGeofence(geofence);
    }

    public boolean addGeofence(String requestId, DelfiGeofenceRegion region,
                               int loiteringDelay, long expiration) {
        // The manager's polling interval doubles as the notification responsiveness for fences
        // added through this overload.
        return addGeofence(requestId, region, mInterval, loiteringDelay,
                expiration);
    }
    public boolean addGeofence(String requestId, DelfiGeofenceRegion region, int loiteringDelay) {
        return addGeofence(requestId, region, mInterval, loiteringDelay,
                Geofence.NEVER_EXPIRE);
    }

    /**
     * Remove Geofences and disconnect google api client if it was initialized privately by this manager
     */
    public void disable() {
        // Nothing is removed while disconnected, and removal is asynchronous, so the result may
        // arrive after a private client has been disconnected.
        if (mGoogleApiClient.isConnected()) {
            LocationServices.GeofencingApi.removeGeofences(mGoogleApiClient, getGeofenceIntent()).setResultCallback(this);
            if (mIsPrivateAPIClient) mGoogleApiClient.disconnect();
        }
    }

    /**
     * Connect google api client; the geofences are added once it is connected
     */
    public void enable() {
        mGoogleApiClient.connect();
    }

    /**
     * Get Geofences array
     * @return Geofences array
     */
    public List<Geofence> getGeofences() {
        return mGeofences;
    }
    @SuppressWarnings("deprecation")
    private PendingIntent getGeofenceIntent() {
        // The PendingIntent is built once and reused so that the remove call targets the same
        // intent the fences were added with.
        if (mGeofenceIntent != null) return mGeofenceIntent;
        Context context = mGoogleApiClient.getContext();
        // Broadcast mode and service mode share request code 7779, so only one of them should be
        // in use at a time.
        if (Const.GEOFENCE_BROADCASTING) {
            Intent intent = new Intent("ee.fm.delfi.geolocation.DelfiGeofencingIntentService");
            mGeofenceIntent = PendingIntent.getBroadcast(context, FENCING_API_PENDING_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            Intent intent = new Intent(context, DelfiGeofencingIntentService.class);
            mGeofenceIntent = PendingIntent.getService(context, FENCING_API_PENDING_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return mGeofenceIntent;
    }
    /**
     * Init geofencing request
     * @return GeofencingRequest
     */
    private GeofencingRequest initGeofencingRequest() {
        // The initial trigger mask is the same as the transition mask, so a device already inside
        // a fence may fire at once.
        return new GeofencingRequest.Builder().addGeofences(mGeofences).setInitialTrigger(mInitialTriggers).build();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Registration waits for the connection, so fences added after enable() has connected are
        // not sent until the next connection.
        LocationServices.GeofencingApi.addGeofences(mGoogleApiClient, initGeofencingRequest(), getGeofenceIntent()).setResultCallback(this);
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.i(LOG_TAG, "GoogleApiClient connection has been suspend");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e(LOG_TAG, "Geofencing connection failed!");
    }

    @Override
    public void onResult(Status status) {
        // This reports both add and remove results, so the message does not show which operation
        // finished.
        Log.d("GeofenceManager", status.isSuccess() ? "Geofencing connected!" : "Geofencing connection failed!");
    }
}
