/*
 * Reads one GeoJSON feature into an id, a radius and a point position. The type, id, geometry and
 * properties.radius keys are required, so a missing one makes the constructor throw JSONException.
 * The position is taken once from the geometry's coordinates and is only read after that.
 */
package ee.fm.delfi.geolocation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DelfiGeoJSONItem {
	
	private String id;
	private String type;
	private GeometryInfo geometry;
	private int radius = 0;
	
	private double latitude = 0.0;
	private double longitude = 0.0;
	
	public DelfiGeoJSONItem(JSONObject jsonData) throws JSONException {
		type = jsonData.getString("type");
		id = jsonData.getString("id");
		
		geometry = new GeometryInfo(jsonData.getJSONObject("geometry"));
		
		radius = jsonData.getJSONObject("properties").getInt("radius");
		
		latitude = getLatitude();
		longitude = getLongitude();
	}
	
	// A GeoJSON position is longitude first, then latitude
	private double getLatitude() {
		return geometry != null ? geometry.coordinates[1] : 0.0;
	}
	
	private double getLongitude() {
		return geometry != null ? geometry.coordinates[0] : 0.0;
	}
	
	public String id() {
		return id;
	}
	
	public double latitude() {
		return latitude;
	}
	
	public double longitude() {
		return longitude;
	}
	
	public int radius() {
		return radius;
	}
	
	private class GeometryInfo {
		public double [] coordinates = new double[2];
		public String type;
		
		public GeometryInfo(JSONObject obj) throws JSONException {
			type = obj.getString("type");
			
			JSONArray array = obj.getJSONArray("coordinates"); 
			// Copies at most two values: [24.7, 59.4, 12.0] fills both and drops the third, while
			// a one-value array leaves index 1, and so latitude, at 0.0.
			for(int i=0;i<array.length() && i<coordinates.length;i++) {
				coordinates[i] = array.getDouble(i);
			}
		}
	}

}
