/*
 * Holds a circular region as an id, a centre latitude and longitude, and a radius, all set only by
 * the constructor and exposed through read-only accessors.
 */
package ee.fm.delfi.geolocation;

public class DelfiGeofenceRegion {
	private String mID;
	
	private double mLatitude = 0.0;	
	private double mLongitude = 0.0;
	
	private float mRadius = 0.0f;
	
	public DelfiGeofenceRegion(String id, double latitude, double longitude, float radius) {
		mID = id;
		mLatitude = latitude;
		mLongitude = longitude;
		mRadius = radius;
	}
	
	public String id() {
		return mID;
	}
	
	public double latitude() {
		return mLatitude;
	}
	
	public double longitude() {
		return mLongitude;
	}
	
	public float radius() {
		return mRadius;
	}
}
