package com.google.android.gms.location;

import android.location.Location;

/**
 * Stand-in for the Play services interface of this name (a host service on the device, not
 * rebuilt), holding only the called members.
 */
public interface LocationListener {
	void onLocationChanged(Location location);
}
