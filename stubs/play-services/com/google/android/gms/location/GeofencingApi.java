package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Play services API of this name (a host service on the device, not rebuilt),
 * holding only the called members. Geofences are kept process-wide, as the device's service keeps
 * them, each with the PendingIntent it was added with. Beyond the callers' members it has two
 * getters, so that a run can print the registered geofences and fire their PendingIntent itself.
 */
public final class GeofencingApi {
	// geofence (equal by request id) -> the PendingIntent it was added with
	private static final Map<Geofence, PendingIntent> mGeofences = new LinkedHashMap<Geofence, PendingIntent>();

	GeofencingApi() {
	}

	public PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request,
			PendingIntent pendingIntent) {
		// Any number is kept here, while Play services refuses more than 100 geofences per app.
		for (Geofence geofence : request.getGeofences()) {
			// A geofence of a kept request id replaces the old one.
			mGeofences.remove(geofence);
			mGeofences.put(geofence, pendingIntent);
		}
		return new PendingResult<Status>(new Status(true));
	}

	public PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
		for (Iterator<PendingIntent> kept = mGeofences.values().iterator(); kept.hasNext(); )
			if (kept.next().equals(pendingIntent)) kept.remove();
		return new PendingResult<Status>(new Status(true));
	}

	/** The registered geofences, oldest first. */
	public List<Geofence> getGeofences() {
		return new ArrayList<Geofence>(mGeofences.keySet());
	}

	/** The PendingIntent the last registered geofence was added with, or null when none is kept. */
	public PendingIntent getPendingIntent() {
		PendingIntent last = null;
		for (PendingIntent pendingIntent : mGeofences.values())
			last = pendingIntent;
		return last;
	}
}
