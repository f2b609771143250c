package portal.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A small working replacement of the portal's backend for runs and tests. It answers what the app
 * sends to the backend by the "do" query parameter (geofences, geofenceevent, geofencenotification,
 * beaconrequest), from a data file of regions, their notifications and beacons. The app's URLs keep
 * their placeholder hosts: the JVM's http.proxyHost/http.proxyPort point at this server, so each
 * request line carries the absolute URI and everything is handled on the context "/".
 */
public class PortalBackend {
	private final HttpServer mServer;
	private final JSONObject mData;
	private final String mAuthorization;
	private final List<String> mEvents = Collections.synchronizedList(new ArrayList<String>());
	private final List<String> mBeaconIds = Collections.synchronizedList(new ArrayList<String>());
	private volatile String mEnteredRegionId;

	private PortalBackend(JSONObject data) throws IOException, JSONException {
		mData = data;
		JSONObject auth = data.getJSONObject("auth");
		String credentials = auth.getString("username") + ":" + auth.getString("password");
		mAuthorization = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", this::handle);
	}

	/** Starts a backend on a free loopback port, answering from the data file at dataPath. */
	public static PortalBackend start(String dataPath) throws IOException {
		String text = new String(Files.readAllBytes(Paths.get(dataPath)), StandardCharsets.UTF_8);
		PortalBackend backend;
		try {
			backend = new PortalBackend(new JSONObject(text));
		} catch (JSONException e) {
			throw new IOException("Bad data file " + dataPath, e);
		}
		backend.mServer.start();
		return backend;
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	/** The geofence events received, each the JSON text the app posted, oldest first. */
	public List<String> getEvents() {
		synchronized (mEvents) {
			return new ArrayList<String>(mEvents);
		}
	}

	/** The beacons of the beacon requests received, each as "uuid major minor", oldest first. */
	public List<String> getBeaconIds() {
		synchronized (mBeaconIds) {
			return new ArrayList<String>(mBeaconIds);
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
			switch (String.valueOf(query.get("do"))) {
				case "geofences":
					if (authorized(exchange)) send(exchange, 200, geofences());
					break;
				case "geofenceevent":
					geofenceEvent(exchange);
					break;
				case "geofencenotification":
					if (authorized(exchange)) send(exchange, 200, geofenceNotification());
					break;
				case "beaconrequest":
					if (authorized(exchange)) send(exchange, 200, beaconRequest(query));
					break;
				default:
					send(exchange, 404, "{\"code\":0}");
			}
		} catch (JSONException e) {
			// Only the data file is read here: a broken one is the server's fault.
			send(exchange, 500, "{\"code\":0}");
		} finally {
			exchange.close();
		}
	}

	// Answers 401 and returns false when the request lacks the credentials.
	private boolean authorized(HttpExchange exchange) throws IOException {
		if (mAuthorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) return true;
		send(exchange, 401, "{\"code\":0}");
		return false;
	}

	private String geofences() throws JSONException {
		StringBuilder features = new StringBuilder();
		JSONArray regions = mData.getJSONArray("regions");
		for (int i = 0; i < regions.length(); i++) {
			JSONObject region = regions.getJSONObject(i);
			if (i > 0) features.append(',');
			features.append("{\"type\":\"Feature\",\"id\":").append(JSONObject.quote(region.getString("id")))
					.append(",\"geometry\":{\"type\":\"Point\",\"coordinates\":[")
					.append(Double.toString(region.getDouble("longitude"))).append(',')
					.append(Double.toString(region.getDouble("latitude")))
					.append("]},\"properties\":{\"radius\":").append(region.getInt("radius")).append("}}");
		}
		return "{\"code\":1,\"data\":{\"geojson\":{\"type\":\"FeatureCollection\",\"features\":[" + features + "]}}}";
	}

	private void geofenceEvent(HttpExchange exchange) throws IOException {
		String text;
		JSONObject event;
		try (InputStream body = exchange.getRequestBody()) {
			text = new String(body.readAllBytes(), StandardCharsets.UTF_8);
			event = new JSONObject(text);
		} catch (IOException | JSONException e) {
			send(exchange, 400, "{\"code\":0}");
			return;
		}
		mEvents.add(text);
		if ("enter".equals(event.optString("event"))) mEnteredRegionId = event.optString("region_id");
		send(exchange, 200, "{\"code\":1}");
	}

	private String geofenceNotification() throws JSONException {
		String regionId = mEnteredRegionId;
		JSONArray regions = mData.getJSONArray("regions");
		for (int i = 0; regionId != null && i < regions.length(); i++) {
			JSONObject region = regions.getJSONObject(i);
			if (!regionId.equals(region.getString("id"))) continue;
			JSONObject notification = region.getJSONObject("notification");
			return new JSONObject().put("code", 1)
					.put("message", notification.getString("message"))
					.put("data", notification.getJSONObject("data")).toString();
		}
		return "{\"code\":0}";
	}

	private String beaconRequest(Map<String, String> query) throws JSONException {
		JSONObject found = null;
		for (int i = 0; query.containsKey("beacon_data[" + i + "][beacon_udid]"); i++) {
			String uuid = query.get("beacon_data[" + i + "][beacon_udid]");
			String major = query.get("beacon_data[" + i + "][major_version]");
			String minor = query.get("beacon_data[" + i + "][minor_version]");
			mBeaconIds.add(uuid + " " + major + " " + minor);
			JSONArray beacons = mData.getJSONArray("beacons");
			for (int j = 0; found == null && j < beacons.length(); j++) {
				JSONObject beacon = beacons.getJSONObject(j);
				if (beacon.getString("uuid").equalsIgnoreCase(uuid)
						&& String.valueOf(beacon.getInt("major")).equals(major)
						&& String.valueOf(beacon.getInt("minor")).equals(minor))
					found = beacon;
			}
		}
		if (found == null) return "{\"code\":0}";
		JSONObject data = new JSONObject().put("message", found.getString("message")).put("url", found.getString("url"));
		return new JSONObject().put("code", 1).put("data", data).toString();
	}

	// The query is read raw, as the app sends it ("[" and "]" unescaped), and decoded here.
	private static Map<String, String> parseQuery(String rawQuery) throws UnsupportedEncodingException {
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery == null) return query;
		for (String pair : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			query.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
		}
		return query;
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
	}
}
