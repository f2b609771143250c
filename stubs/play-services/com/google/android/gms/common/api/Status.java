package com.google.android.gms.common.api;

/**
 * Stand-in for the Play services class of this name (a host service on the device, not rebuilt),
 * holding only the called members.
 */
public final class Status {
	private final boolean mSuccess;

	/**
	 * Takes a boolean here, while Play services' Status takes a status code.
	 */
	public Status(boolean success) {
		mSuccess = success;
	}

	public boolean isSuccess() {
		return mSuccess;
	}
}
