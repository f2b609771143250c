package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Play services class of this name (a host service on the device, not rebuilt),
 * holding only the called members. Connecting always succeeds at once and calls the callbacks back.
 */
public class GoogleApiClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder {
		private final Context mContext;
		private final List<ConnectionCallbacks> mCallbacks = new ArrayList<ConnectionCallbacks>();

		public Builder(Context context) {
			mContext = context;
		}

		public Builder addApi(Object api) {
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			mCallbacks.add(callbacks);
			return this;
		}

		// Connecting never fails here, so the listener is never called.
		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(mContext, mCallbacks);
		}
	}

	private final Context mContext;
	private final List<ConnectionCallbacks> mCallbacks;
	private boolean mConnected;

	private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks) {
		mContext = context;
		mCallbacks = new ArrayList<ConnectionCallbacks>(callbacks);
	}

	/**
	 * Callbacks run inside connect() here, while in Play services connect() returns first and
	 * onConnected comes later.
	 */
	public void connect() {
		if (mConnected) return;
		mConnected = true;
		for (ConnectionCallbacks callbacks : mCallbacks)
			callbacks.onConnected(null);
	}

	public void disconnect() {
		mConnected = false;
	}

	public boolean isConnected() {
		return mConnected;
	}

	public Context getContext() {
		return mContext;
	}
}
