package portal.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A small working replacement of the portal's backend for runs and tests. It answers what the app
 * sends to the backend by the "do" query parameter (geofences, geofenceevent, geofencenotification,
 * beaconrequest), from a data file of regions, their notifications and beacons. The app's URLs keep
 * their placeholder hosts: proxyThisJvm() points the JVM's https proxy at this server. As the
 * backend, it is reached over TLS only: each request opens a tunnel (CONNECT), whose TLS ends here
 * with the made-up certificate of portal-backend.p12 beside the data file, which the JVM is then
 * given to trust, and the requests inside go on to the HTTP server on the context "/".
 */
public class PortalBackend {
	private static final char[] KEYSTORE_PASSWORD = "portal-backend".toCharArray();
	private final HttpServer mServer;
	private final ServerSocket mTunnel;
	private final SSLContext mTls;
	private SSLSocketFactory mDefaultSocketFactory;
	private final JSONObject mData;
	private final String mAuthorization;
	private final List<String> mEvents = Collections.synchronizedList(new ArrayList<String>());
	private final List<String> mBeaconIds = Collections.synchronizedList(new ArrayList<String>());
	private volatile String mEnteredRegionId;

	private PortalBackend(JSONObject data, Path keyStore) throws IOException, JSONException, GeneralSecurityException {
		mData = data;
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(keyStore)) {
			keys.load(in, KEYSTORE_PASSWORD);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, KEYSTORE_PASSWORD);
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagers.init(keys);
		mTls = SSLContext.getInstance("TLS");
		mTls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
		JSONObject auth = data.getJSONObject("auth");
		String credentials = auth.getString("username") + ":" + auth.getString("password");
		mAuthorization = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", this::handle);
		mTunnel = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
	}

	/** Starts a backend on a free loopback port, answering from the data file at dataPath. */
	public static PortalBackend start(String dataPath) throws IOException {
		Path data = Paths.get(dataPath);
		String text = new String(Files.readAllBytes(data), StandardCharsets.UTF_8);
		final PortalBackend backend;
		try {
			backend = new PortalBackend(new JSONObject(text), data.resolveSibling("portal-backend.p12"));
		} catch (JSONException | GeneralSecurityException e) {
			throw new IOException("Bad data file " + dataPath, e);
		}
		backend.mServer.start();
		Thread accept = new Thread(() -> {
			while (!backend.mTunnel.isClosed()) {
				try {
					Socket client = backend.mTunnel.accept();
					Thread tunnel = new Thread(() -> backend.tunnel(client));
					tunnel.setDaemon(true);
					tunnel.start();
				} catch (IOException e) {
					// Closed by stop().
				}
			}
		});
		accept.setDaemon(true);
		accept.start();
		return backend;
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	/** Points the JVM's https proxy at this server and trusts its certificate, until stop(). */
	public void proxyThisJvm() {
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(mTunnel.getLocalPort()));
		mDefaultSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
		HttpsURLConnection.setDefaultSSLSocketFactory(mTls.getSocketFactory());
	}

	public void stop() {
		if (mDefaultSocketFactory != null) {
			System.clearProperty("https.proxyHost");
			System.clearProperty("https.proxyPort");
			HttpsURLConnection.setDefaultSSLSocketFactory(mDefaultSocketFactory);
		}
		mServer.stop(0);
		try {
			mTunnel.close();
		} catch (IOException e) {
			// Already closed.
		}
	}

	// A tunnel: reads the CONNECT request up to its blank line, agrees, ends the TLS and passes the
	// requests inside on to the HTTP server, and its answers back.
	private void tunnel(Socket client) {
		try {
			InputStream in = client.getInputStream();
			for (int c, matched = 0; matched < 4; ) {
				if ((c = in.read()) < 0) throw new IOException("Tunnel request cut short");
				matched = c == "\r\n\r\n".charAt(matched) ? matched + 1 : c == '\r' ? 1 : 0;
			}
			client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			SSLSocket tls = (SSLSocket) mTls.getSocketFactory().createSocket(client, null, client.getPort(), true);
			tls.setUseClientMode(false);
			Socket server = new Socket(InetAddress.getByName("127.0.0.1"), getPort());
			Thread answers = new Thread(() -> pipe(server, tls));
			answers.setDaemon(true);
			answers.start();
			pipe(tls, server);
		} catch (IOException e) {
			close(client);
		}
	}

	// Copies from one socket to the other until either ends, then closes both.
	private static void pipe(Socket from, Socket to) {
		byte[] buffer = new byte[8192];
		try {
			InputStream in = from.getInputStream();
			for (int n; (n = in.read(buffer)) >= 0; ) {
				to.getOutputStream().write(buffer, 0, n);
				to.getOutputStream().flush();
			}
		} catch (IOException e) {
			// The other side closed.
		} finally {
			close(from);
			close(to);
		}
	}

	private static void close(Socket socket) {
		try {
			socket.close();
		} catch (IOException e) {
			// Already closed.
		}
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
