package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Play services class of this name (a host service on the device, not rebuilt),
 * holding only the called members. It reads the transition and the triggering request ids from
 * the two extras below: a run or test plays Play services by firing the app's PendingIntent with them.
 */
public final class GeofencingEvent {
	/** int extra: Geofence.GEOFENCE_TRANSITION_ENTER, _EXIT or _DWELL. */
	public static final String EXTRA_TRANSITION = "com.google.android.gms.location.GeofencingEvent.TRANSITION";
	/** String[] extra: the request ids of the triggering geofences. */
	public static final String EXTRA_REQUEST_IDS = "com.google.android.gms.location.GeofencingEvent.REQUEST_IDS";

	private final int mTransition;
	private final List<Geofence> mTriggeringGeofences = new ArrayList<Geofence>();

	private GeofencingEvent(int transition, String[] requestIds) {
		mTransition = transition;
		if (requestIds != null)
			for (String requestId : requestIds)
				mTriggeringGeofences.add(new Geofence.Builder().setRequestId(requestId).build());
	}

	public static GeofencingEvent fromIntent(Intent intent) {
		// -1 marks an intent without the transition: an event with an error.
		return new GeofencingEvent(intent.getIntExtra(EXTRA_TRANSITION, -1),
				intent.getStringArrayExtra(EXTRA_REQUEST_IDS));
	}

	public boolean hasError() {
		return mTransition == -1;
	}

	public int getGeofenceTransition() {
		return mTransition;
	}

	public List<Geofence> getTriggeringGeofences() {
		return mTriggeringGeofences;
	}
}
