/*
 * Handles geofence transition intents passed on by DelfiGeofenceingBroadcastReceiver, on the
 * IntentService worker. For each triggering geofence it posts a JSON report of the device id,
 * transition and region id, and onRequestCompleted only logs the outcome. On an enter transition,
 * when Const enables notifications and setContext supplied a context that is still alive, it also
 * fetches notification content and posts it. The static weak context reference is the state shared
 * between the receiver and this service.
 */
package ee.fm.delfi.geolocation;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import ee.fm.delfi.Const;
import ee.fm.delfi.DelfiLiteUtil;
import ee.fm.delfi.webkit.DelfiNetworkUtils;
import ee.fm.delfi.webkit.DelfiRequestProperties;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DelfiGeofencingIntentService extends IntentService
										  implements DelfiNetworkUtils.DelfiRequestListener
{
	/**
	 * Static so the receiver can set it before the service instance exists; the weak reference
	 * does not keep that context alive, and it is null until setContext runs.
	 */
	public static WeakReference<Context> mContextRef = null;
	
	
	public DelfiGeofencingIntentService() {
		super("DelfiGeofencingIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// First check for errors
		GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
		// Events with an error are dropped without any report.
		if(!geofencingEvent.hasError()) {
			// Get the transition type.
			String transitionString;
		    int geofenceTransition = geofencingEvent.getGeofenceTransition();
		    switch (geofenceTransition) {
				case Geofence.GEOFENCE_TRANSITION_ENTER:
					transitionString = "enter";
					break;
				case Geofence.GEOFENCE_TRANSITION_DWELL:
					transitionString = "dwell";
					break;
				case Geofence.GEOFENCE_TRANSITION_EXIT:
					transitionString = "exit";
					break;
				// Any other transition value ends handling with nothing sent.
				default:
					return;
			}
			
			// Get the geofences that were triggered.
	        // A single event can trigger multiple geofences.
			List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();
			
			for(Geofence g : triggeringGeofences) {
				try {
					JSONObject jObj = new JSONObject();
					// On a fresh object, accumulate stores each key as a plain value, which gives
					// {uuid, event, region_id}.
					jObj.accumulate("uuid", DelfiLiteUtil.getRandomUUID(this));
					jObj.accumulate("event", transitionString);
					jObj.accumulate("region_id", g.getRequestId());
					
					Log.d("GEOFENCE", jObj.toString());
					
					DelfiRequestProperties props = new DelfiRequestProperties(Const.GEOFENCE_TARGET_URL, "POST");
					props.setDoOutput(true);
					props.setDoInput(true);
					props.setUseCaches(false);
					props.setHeader("Content-type", "application/json");
					
					// This service is the listener, so the reply only reaches the logging
					// onRequestCompleted.
					DelfiNetworkUtils.sendJSON(props, jObj, this);
				} catch (JSONException e) {
					// A JSON failure skips only this geofence's report; the notification step
					// below still runs.
					e.printStackTrace();
				}
				
				// Held until the notification is posted
				final Context context = mContextRef != null ? mContextRef.get() : null;
				// This check sits inside the loop, so an enter that triggers two geofences makes
				// two notification requests.
				if(Const.GEOFENCE_NOTIFICATION_ENABLED &&
				   geofencingEvent.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_ENTER &&	
				   context != null) {
					DelfiRequestProperties props = new DelfiRequestProperties(Const.GEOFENCE_NOTIFICATION_URL, "GET");
					props.setDoInput(true);
					props.setDoOutput(false);
					props.setUseCaches(false);
					props.setBasicAuthentication(Const.ZAVE_BASIC_AUTH_USERNAME,
												 Const.ZAVE_BASIC_AUTH_PWD);
			          
					DelfiNetworkUtils.requestStringData(props, new DelfiNetworkUtils.DelfiRequestListener() {
						
						@Override
						public void onRequestCompleted(int resultCode, String responseData) {
							// Only HTTP 200 replies are parsed; any other code just logs the body.
							if(resultCode == HttpURLConnection.HTTP_OK) {
								Intent intent = new Intent();
								
								String pushHash = null;
								
								try {
									JSONObject jObj = new JSONObject(responseData);
									// A data object is required, and a code, when present, must be
									// 1, the same rule the beacon reply handler uses.
									if(!jObj.has("data") ||
										(jObj.has("code") && jObj.getInt("code") != 1)) {
										return;
									}
									
									// app_name is read from the top-level message before jObj is
									// replaced by its data object; the remaining extras come from
									// data.
									intent.putExtra("app_name", DelfiLiteUtil.safeGetString(jObj, "message"));
									jObj = jObj.getJSONObject("data");
									intent.putExtra("alert", DelfiLiteUtil.safeGetString(jObj, "alert"))
									  .putExtra("com.parse.Data", jObj != null ? jObj.toString() : "")
									  .putExtra("url", DelfiLiteUtil.safeGetString(jObj, "url"))
									  .putExtra("sound", DelfiLiteUtil.safeGetString(jObj, "sound"))
									  .putExtra("push_hash", DelfiLiteUtil.safeGetString(jObj, "push_hash"));
									
									pushHash = DelfiLiteUtil.safeGetString(jObj, "push_hash");
								} catch (JSONException e) {
									e.printStackTrace();
									return;
								}

								Notification n = DelfiLiteUtil.buildNotification(context, intent);
								
								// Notify the user
								NotificationManager nm = (NotificationManager) context
																	.getSystemService(Context.NOTIFICATION_SERVICE);
								// push_hash serves as the tag and, through generateNotificationId,
								// as the id, so a later notification with the same hash replaces
								// the earlier one.
								nm.notify(pushHash, DelfiLiteUtil.generateNotificationId(pushHash), n);
							} else {
								Log.e("GeofenceNotificationErr", responseData);
							}
						}
					});
				}
			}
		}
	}

	/**
	 * Completion callback for the geofence reports; it only logs the result code and body.
	 */
	@Override
	public void onRequestCompleted(int resultCode, String responseData) {
		Log.d("GEOFENCE", String.format("Result code=%d, data='%s'",
										resultCode,
										responseData));
	}
	
	public static void setContext(Context context) {
		mContextRef = new WeakReference<Context>(context);
	}
}
