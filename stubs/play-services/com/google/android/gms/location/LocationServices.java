package com.google.android.gms.location;

/**
 * Stand-in for the Play services class of this name (a host service on the device, not rebuilt),
 * holding only the called members.
 */
public final class LocationServices {
	public static final Object API = new Object();
	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
	public static final GeofencingApi GeofencingApi = new GeofencingApi();

	private LocationServices() {
	}
}
