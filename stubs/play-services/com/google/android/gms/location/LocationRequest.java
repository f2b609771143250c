package com.google.android.gms.location;

/**
 * Stand-in for the Play services class of this name (a host service on the device, not rebuilt),
 * holding only the called members. Nothing here keeps time, so only the number of updates is
 * played; priority and intervals are taken and not used.
 */
public final class LocationRequest {
	public static final int PRIORITY_HIGH_ACCURACY = 100;
	public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

	private int mNumUpdates = Integer.MAX_VALUE;

	private LocationRequest() {
	}

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setPriority(int priority) {
		return this;
	}

	public LocationRequest setInterval(long millis) {
		return this;
	}

	public LocationRequest setFastestInterval(long millis) {
		return this;
	}

	/**
	 * Zero or less is taken here, while Play services throws for a count under one.
	 */
	public LocationRequest setNumUpdates(int numUpdates) {
		mNumUpdates = numUpdates;
		return this;
	}

	int getNumUpdates() {
		return mNumUpdates;
	}
}
