package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Play services class of this name (a host service on the device, not rebuilt),
 * holding only the called members. Transitions are fired by a run, not on registering, so the
 * initial trigger is taken and not used.
 */
public final class GeofencingRequest {
	private final List<Geofence> mGeofences;

	private GeofencingRequest(List<Geofence> geofences) {
		mGeofences = geofences;
	}

	public List<Geofence> getGeofences() {
		return mGeofences;
	}

	public static final class Builder {
		private final List<Geofence> mGeofences = new ArrayList<Geofence>();

		public Builder addGeofences(List<Geofence> geofences) {
			mGeofences.addAll(geofences);
			return this;
		}

		public Builder setInitialTrigger(int initialTrigger) {
			return this;
		}

		/**
		 * An empty request is built here, while Play services throws when no geofence was added.
		 */
		public GeofencingRequest build() {
			return new GeofencingRequest(new ArrayList<Geofence>(mGeofences));
		}
	}
}
