package com.google.android.gms.common.api;

/**
 * Stand-in for the Play services interface of this name (a host service on the device, not
 * rebuilt), holding only the called members.
 */
public interface ResultCallback<R> {
	void onResult(R result);
}
