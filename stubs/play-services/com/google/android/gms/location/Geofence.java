package com.google.android.gms.location;

import java.util.Locale;

/**
 * Stand-in for the Play services interface of this name (a host service on the device, not
 * rebuilt), holding only the called members. Geofences are equal when their request ids are.
 * Nothing here keeps time, so loitering delay, expiration and responsiveness are taken and not used.
 */
public interface Geofence {
	int GEOFENCE_TRANSITION_ENTER = 1;
	int GEOFENCE_TRANSITION_EXIT = 2;
	int GEOFENCE_TRANSITION_DWELL = 4;
	long NEVER_EXPIRE = -1L;

	String getRequestId();

	final class Builder {
		private String mRequestId;
		private int mTransitionTypes;
		private double mLatitude;
		private double mLongitude;
		private float mRadius;

		public Builder setRequestId(String requestId) {
			mRequestId = requestId;
			return this;
		}

		public Builder setTransitionTypes(int transitionTypes) {
			mTransitionTypes = transitionTypes;
			return this;
		}

		public Builder setCircularRegion(double latitude, double longitude, float radius) {
			mLatitude = latitude;
			mLongitude = longitude;
			mRadius = radius;
			return this;
		}

		public Builder setLoiteringDelay(int loiteringDelayMs) {
			return this;
		}

		public Builder setExpirationDuration(long durationMillis) {
			return this;
		}

		public Builder setNotificationResponsiveness(int notificationResponsivenessMs) {
			return this;
		}

		public Geofence build() {
			// Only the request id is checked here, unlike Play services, whose build also throws
			// when transition types, a circular region or an expiration duration were not set;
			// GeofencingEvent relies on this to build geofences from request ids alone.
			if (mRequestId == null) throw new IllegalArgumentException("Request ID not set.");
			return new CircularGeofence(mRequestId, mTransitionTypes, mLatitude, mLongitude, mRadius);
		}

		private static final class CircularGeofence implements Geofence {
			private final String mRequestId;
			private final int mTransitionTypes;
			private final double mLatitude;
			private final double mLongitude;
			private final float mRadius;

			CircularGeofence(String requestId, int transitionTypes, double latitude, double longitude, float radius) {
				mRequestId = requestId;
				mTransitionTypes = transitionTypes;
				mLatitude = latitude;
				mLongitude = longitude;
				mRadius = radius;
			}

			@Override
			public String getRequestId() {
				return mRequestId;
			}

			@Override
			public boolean equals(Object other) {
				return other instanceof Geofence && mRequestId.equals(((Geofence) other).getRequestId());
			}

			@Override
			public int hashCode() {
				return mRequestId.hashCode();
			}

			@Override
			public String toString() {
				return String.format(Locale.US, "Geofence[%s %.6f,%.6f r=%.0fm transitions=%d]",
						mRequestId, mLatitude, mLongitude, mRadius, mTransitionTypes);
			}
		}
	}
}
