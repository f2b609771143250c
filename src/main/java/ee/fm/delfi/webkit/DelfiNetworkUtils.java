package ee.fm.delfi.webkit;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

public class DelfiNetworkUtils {
	
	// Generic Web Request Completion Listener interface definition
	public static interface DelfiRequestListener {
		/**
		 * Called on the main thread with either the response body or an error message.
		 */
		public void onRequestCompleted (int responseCode, String responseText);
	}
	
	// HTTP Responce Codes
	public static final int REQUEST_RESULT_INVALID_PARAMS = 400;
	/**
	 * Both error codes are assigned locally and do not reflect the server's actual HTTP status.
	 */
	public static final int REQUEST_RESULT_INVALID_RESPONSE = 500;
	public static final int REQUEST_RESULT_SUCCESS = 200;
	
	/**
	 *     Performs requesting and reading raw data from website 
	 * @param requestProperties URL & Methods and Headers
	 */
	public static void requestStringData(DelfiRequestProperties requestProperties, final DelfiRequestListener requestListener) {
		new AsyncTask<DelfiRequestProperties, Void, String>(){

			// Stays this text only if a failure escapes the caught exception types.
			private String errorMsg = "UNHANDLED REQUEST ERROR";
			// Defaults to 0 if an unlisted error path returns null.
			private int errorCode;
			
			@Override
			protected String doInBackground(DelfiRequestProperties... args) {
				try {
					DelfiRequestProperties props = args[0];

					// Prefix for the error text; the exception message is appended directly after
					// "due ".
					errorMsg = String.format("Request of '%s' FAILED due ", props.getUrl());
					// Building Request
					URL url = new URL(props.getUrl());
					URLConnection connection = url.openConnection();
					// Apply Request Properties ( method and headers )
					props.applyToConnection(connection);
					// Send Request
					connection.connect();
					
					// Reading Response
					BufferedReader stream = new BufferedReader(new InputStreamReader(connection.getInputStream()));
					// Reads one char at a time using the platform default charset.
					StringBuilder responseData = new StringBuilder(); int data;
					try {
						while ((data = stream.read()) != -1)
							responseData.append((char)data);
					} finally {
						stream.close();
					}
					
					// Response is ok exit with result string data
					// Any response read successfully is reported as 200, whatever the HTTP status.
					return responseData.toString();
				}catch (MalformedURLException e) {
					// Error Will occurs during connection if Request URL is incorrect
					errorCode = REQUEST_RESULT_INVALID_PARAMS;
					errorMsg = errorMsg.concat(e.getMessage());
				}catch (ClassCastException e) {
					// Hapens when url property doesn't exists
					errorCode = REQUEST_RESULT_INVALID_PARAMS;
					errorMsg = errorMsg.concat(e.getMessage());
				}catch (IOException e) {
					// Happens during error in read/write( resonse getting )
					errorCode = REQUEST_RESULT_INVALID_RESPONSE;
					errorMsg = errorMsg.concat(e.getMessage());
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(String result) {
				// Check for error occurrence
				if(result!=null)
					requestListener.onRequestCompleted(REQUEST_RESULT_SUCCESS, result);
				else
					requestListener.onRequestCompleted(errorCode, errorMsg);
			}
			
		}.execute(requestProperties);
	}
	
	/**
	 *     Performs sending Json object to website 
	 * @param requestProperties URL & Methods and Headers
	 * @param jsonObj object for sending
	 */
	public static void sendJSON(DelfiRequestProperties requestProperties, JSONObject jsonObj, final DelfiRequestListener requestListener) {
		// Parameters travel as Object and are cast back in order: properties, then JSON.
		new AsyncTask<Object, Void, String> (){

			private String errorMsg = "UNHANDLED REQUEST ERROR";

			private int errorCode;
			@Override
			protected String doInBackground(Object... params) {
				try {
					// A wrong argument type here lands in the ClassCastException branch.
					DelfiRequestProperties props = (DelfiRequestProperties) params[0];

					errorMsg = String.format("Request of '%s' FAILED due ", props.getUrl());
					
					JSONObject jsonObj = (JSONObject) params[1];
					// Create and check URL
					URL url = new URL(props.getUrl());
					// Get Conection
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					// Apply Request Properties ( method and headers )
					props.applyToConnection(connection);
					
					// Open Connection and Send JSON
					connection.connect();
					// Send Request
					DataOutputStream out = new DataOutputStream(connection.getOutputStream());
					// The body is the plain JSON text in UTF-8
					try {
						out.write(jsonObj.toString().getBytes("UTF-8"));
						out.flush();
					} finally {
						// Close OutputStream
						out.close();
					}
					
					// From here on a failure means the body was sent but the response could not be
					// read.
					errorMsg = "Send - OK | Response - ERROR";
					// Get Response and Return
					BufferedReader stream = new BufferedReader(new InputStreamReader(connection.getInputStream()));
					StringBuilder responseData = new StringBuilder(); int data;
					try {
						while ((data = stream.read()) != -1)
							responseData.append((char)data);
					} finally {
						stream.close();
					}
					
					// Response is ok exit with result string data
					return responseData.toString();
					
				} catch (MalformedURLException e) {
					// Error Will occurs during connection if Request URL is incorrect
					errorCode = REQUEST_RESULT_INVALID_PARAMS;
					errorMsg = errorMsg.concat(e.getMessage());
				}catch (ClassCastException e) {
					// Hapens when url property doesn't exists
					errorCode = REQUEST_RESULT_INVALID_PARAMS;
					errorMsg = errorMsg.concat(e.getMessage());
				} catch (IOException e) {
					// Happens if Json object cannot be sent to server, probably server access error
					errorCode = REQUEST_RESULT_INVALID_RESPONSE;
					errorMsg = errorMsg.concat(e.getMessage());
				}
				// Reached only after one of the caught failures.
				return null;
			}
			
			@Override
			protected void onPostExecute(String result) {
				// Check for error occurrence
				if(result!=null)
					requestListener.onRequestCompleted(REQUEST_RESULT_SUCCESS, result);
				else
					requestListener.onRequestCompleted(errorCode, errorMsg);
			}
			
		}.execute(requestProperties, jsonObj);
	}
}
