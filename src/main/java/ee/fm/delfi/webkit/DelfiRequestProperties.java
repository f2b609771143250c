package ee.fm.delfi.webkit;

import android.util.Base64;

import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

public class DelfiRequestProperties {
	
	// Any request should has its parameters, URL and Request Method
	private String url;
	private String requestMethod;
	// Other Connection Properties
	private int doOutput = -1;
	private int doInput = -1;
	private int useCaches = -1;
	// Request Headers
	private Map<String, String> headers = new HashMap<String, String>();
	
	// Request Methods
	public final static String POST = "POST";
	public final static String GET = "GET";
	
	public DelfiRequestProperties(String url, String method) {
		this.url = url;
		requestMethod = method;
	}
	
	// Setuping URL
	public void setUrl(String url) {
		this.url = url;
	}
	public String getUrl() {
		// Never returns null; a missing URL becomes an empty string, which fails in new URL().
		return url == null ? "" : url;
	}
	
	// Adding Header
	public String setHeader(String name, String value) {
		// Returns the previous value for the name, or null; a repeated name replaces it.
		return headers.put(name, value);
	}
	public String getHeader(String name) {
		return headers.get(name);
	}
	public boolean hasHeader(String name) {
		return headers.containsKey(name);
	}
	
	// Customizing Connection (URLConnection); unset values keep the connection's defaults
	public void setDoOutput(boolean value) {
		doOutput = value ? 1 : 0;
	}
	public boolean getDoOutput() {
		return doOutput > 0;
	}
	public void setDoInput(boolean value) {
		doInput = value ? 1 : 0;
	}
	public boolean getDoInput() {
		return doInput > 0;
	}
	public void setUseCaches(boolean value) {
		useCaches = value ? 1 : 0;
	}
	public boolean getUseCaches() {
		return useCaches > 0;
	}
	
	// Process Request
	public void applyToConnection(URLConnection connection) throws ProtocolException {
		// Setting Connection Request Method
		if(connection instanceof HttpURLConnection)
			try {
				((HttpURLConnection) connection).setRequestMethod(requestMethod);
			} catch (ProtocolException e) { e.printStackTrace(); throw e; }
		
		// Apply only the settings that were explicitly set
		if(doOutput >= 0)
			connection.setDoOutput(getDoOutput());
		// Only values set explicitly override the connection's defaults.
		if(doInput >= 0)
			connection.setDoInput(getDoInput());
		if(useCaches >= 0)
			connection.setUseCaches(getUseCaches());
		
		//adding custom headers
		for(Map.Entry<String, String> entry : headers.entrySet())
			connection.setRequestProperty(entry.getKey(), entry.getValue());
	}
	
	//
	// Helper Methods
	//
	
	// Adding Basic Authentication
	public void setBasicAuthentication(String name, String password) {
		String basicAuth = String.format("%s:%s", name, password);
		// NO_WRAP keeps the value on one line, as a header needs; getBytes uses the platform
		// default charset.
		basicAuth = "Basic " + Base64.encodeToString(basicAuth.getBytes(), Base64.NO_WRAP);
		setHeader("Authorization", basicAuth);
	}
}
