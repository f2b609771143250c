package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Play services API of this name (a host service on the device, not rebuilt),
 * holding only the called members. Listeners are kept process-wide, as the device's service keeps
 * them, each with the number of updates its request has left; a mock location reaches them all.
 */
public final class FusedLocationProviderApi {
	// listener -> updates left
	private static final Map<LocationListener, Integer> mListeners = new LinkedHashMap<LocationListener, Integer>();

	FusedLocationProviderApi() {
	}

	public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
			LocationListener listener) {
		// As the service does, a client that is not connected is refused.
		if (!client.isConnected()) throw new IllegalStateException("GoogleApiClient is not connected yet.");
		// A listener has one request: a new one replaces the old.
		mListeners.put(listener, request.getNumUpdates());
		return new PendingResult<Status>(new Status(true));
	}

	public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
		mListeners.remove(listener);
		return new PendingResult<Status>(new Status(true));
	}

	public PendingResult<Status> setMockLocation(GoogleApiClient client, Location location) {
		// Listeners are called inside this call, while Play services delivers updates later, on
		// the listener's looper.
		for (LocationListener listener : new ArrayList<LocationListener>(mListeners.keySet())) {
			Integer left = mListeners.get(listener);
			// Removed by an earlier listener's callback.
			if (left == null) continue;
			// Dropped before the call, so that a listener asking again from its callback is kept.
			if (left <= 1) mListeners.remove(listener);
			else mListeners.put(listener, left - 1);
			listener.onLocationChanged(location);
		}
		return new PendingResult<Status>(new Status(true));
	}
}
