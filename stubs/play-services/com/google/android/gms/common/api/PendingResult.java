package com.google.android.gms.common.api;

/**
 * Stand-in for the Play services class of this name (a host service on the device, not rebuilt),
 * holding only the called members. The result is known when it is made and handed on at once.
 */
public final class PendingResult<R> {
	private final R mResult;

	public PendingResult(R result) {
		mResult = result;
	}

	/**
	 * Runs the callback before returning, while Play services posts it to the main thread.
	 */
	public void setResultCallback(ResultCallback<? super R> callback) {
		callback.onResult(mResult);
	}
}
