/*
 * Wraps a GoogleApiClient to receive fused location updates. enable() starts the asynchronous
 * connect, and onConnected then requests repeating updates with the configured priority and
 * interval. Each update lands in onLocationChanged, which keeps the latest Location and forwards
 * it to an optional listener. disable() removes the updates and disconnects, updateLocation asks
 * for a single high-accuracy fix, and setMockLocation pushes a chosen position into the fused
 * provider while connected.
 */
package ee.fm.delfi.geolocation;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

public class DelfiGeoLocationManager implements GoogleApiClient.ConnectionCallbacks,
											 GoogleApiClient.OnConnectionFailedListener,
											 LocationListener
{
	private static final String LOG_TAG = "Delfi Location Manager";
														 	
	/**
	 * Provider name put on Location objects built by the coordinate overload of setMockLocation.
	 */
	private static final String PROVIDER = "flp";
	
	private static final long MINIMAL_UPDATE_INTERVAL = 100; 
	
	private GoogleApiClient mGoogleApiClient;
	private Location mLocation;
	private LocationRequest mLocationRequest;
	private LocationListener mThirdLocationListener;
	
	// default priority is PRIORITY_BALANCED_POWER_ACCURACY
	private int mPriority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
	
	// default update inteval is 15 seconds
	private int mInterval = 15;
	
	/**
	 * Builds its own client and registers this object for connection and failure callbacks, so
	 * enable() leads to onConnected.
	 */
	public DelfiGeoLocationManager(Context context, int updateInterval, int locationPriority) {
		mGoogleApiClient = new GoogleApiClient.Builder(context)
			.addApi(LocationServices.API)
			.addConnectionCallbacks(this)
			.addOnConnectionFailedListener(this)
			.build();
		
		init(mGoogleApiClient,
			 updateInterval,
			 locationPriority);
	}
	
	/**
	 * Uses the given client as is; this object is not registered for its callbacks here, so
	 * periodic updates start only if the caller registered it.
	 */
	public DelfiGeoLocationManager(GoogleApiClient googleApiClient,
									int updateInterval,
									int locationPriority) {
		init(googleApiClient,
			 updateInterval,
			 locationPriority);
	}
	
	private void init(GoogleApiClient googleApiClient,
						int updateInterval,
						int locationPriority) {
		mInterval = updateInterval;
		mPriority = locationPriority;
		mGoogleApiClient = googleApiClient;
	}
	
	/**
	 * Does nothing when the client is not connected.
	 */
	public void disable() {
		if(mGoogleApiClient.isConnected()) {
			LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
			mGoogleApiClient.disconnect();
		}
	}
	
	public void enable() {
		mGoogleApiClient.connect();
	}
	
	@Override
	public void onConnected(Bundle connectionHint) {
		 // Requesting new location updates every N seconds
	    mLocationRequest = LocationRequest.create();
	    mLocationRequest.setPriority(mPriority);
	    // Setting update inteval, we get interval in seconds,
	    // but needs to be set to milliseconds
	    mLocationRequest.setInterval(mInterval * 1000);
	
	    // You need to implement the LocationListener interface in order to use "this".
	    LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient,
	                                                   mLocationRequest,
	                                                   this);
	}
	
	@Override
	public void onConnectionSuspended(int cause) {
		// The connection has been interrupted.
		Log.i(LOG_TAG, "GoogleApiClient connection has been suspend");
	}
    
	/**
	 * The location is stored even when disconnected, but it reaches the fused provider only while
	 * connected; getLocation returns it until the next real update.
	 */
	public void setMockLocation(Location location) {
		mLocation = location;
		
		if(mGoogleApiClient.isConnected()) {
			LocationServices.FusedLocationApi.setMockLocation(mGoogleApiClient, mLocation);
		}
	}
	
	public void setMockLocation(double latitude, double longitude, float accuracy) {
		Location loc = new Location(PROVIDER);
		loc.setLatitude(latitude);
		loc.setLongitude(longitude);
		loc.setAccuracy(accuracy);
		
		setMockLocation(loc);
	}
	
	public void setLocationListener(LocationListener listener) {
		mThirdLocationListener = listener;
	}
	
	@Override
	public void onLocationChanged(Location location) {
		mLocation = location;
		
		if(mThirdLocationListener != null) {
			mThirdLocationListener.onLocationChanged(location);
		}
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult result) {
	    Log.e(LOG_TAG, "The Mock location client failed to connect!");
	}

	public Location getLocation() {
		return mLocation;
	}
	
	public void updateLocation() {
		// A request needs a connected client
		if(!mGoogleApiClient.isConnected()) {
			return;
		}
		// setNumUpdates(1) makes the request end after one fix, which goes through
		// onLocationChanged like any other update.
		LocationRequest req = LocationRequest.create();
		req.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	    req.setInterval(10000); 	// We want 10 second intervals
	    req.setFastestInterval(100);	// Don't ask me faster than intervals of 0.1 second
	    req.setNumUpdates(1);		// We want only need 1 update
		    
	    LocationServices.FusedLocationApi
	    .requestLocationUpdates(mGoogleApiClient, req, new LocationListener() {
	    	// A listener of its own: a request for this would replace its regular updates
	    	@Override
	    	public void onLocationChanged(Location location) {
	    		DelfiGeoLocationManager.this.onLocationChanged(location);
	    	}
	    });
	}
}
