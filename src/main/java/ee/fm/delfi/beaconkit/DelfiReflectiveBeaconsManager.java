/*
 * Sets up beacon monitoring through the Android Beacon Library, reaching it only by reflection and
 * dynamic proxies, so the library classes are looked up by name at run time. The constructor runs
 * setUpBeacons, which configures the library's BeaconManager, builds one region from
 * Const.BEACON_UUIDs and hands a BootstrapNotifier proxy to a RegionBootstrap. When the region is
 * entered, that proxy installs a RangeNotifier proxy and starts ranging. The first ranging result
 * with usable beacons stops ranging, posts the beacon ids to a server and, if the JSON reply
 * carries data, shows a notification through sendNotification. Both proxies share the single
 * BeaconManager instance and the application context.
 */
package ee.fm.delfi.beaconkit;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import ee.fm.delfi.Const;
import ee.fm.delfi.DelfiLiteMain;
import ee.fm.delfi.DelfiLiteUtil;
import ee.fm.delfi.webkit.DelfiNetworkUtils;
import ee.fm.delfi.webkit.DelfiRequestProperties;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>This class integrates the Android Beacon Library through reflection
 * for supporting iBeacon devices.
 * </p>
 * 
 */
public class DelfiReflectiveBeaconsManager {

	private static final String TAG = "DelfiBeacons";

    /**
     * Bootstrap object that monitors the region and calls the notifier proxy; it stays null if
     * setup fails before it is built.
     */
    private Object mRegionBootstrap;
    /**
     * Library power saver, created only on SDK levels above 14; it is null otherwise or after a
     * failed setup.
     */
    private Object mPowerSaver;

	/**
	 * Each listed checked reflection failure is printed and swallowed, so the object is still
	 * created but without beacon monitoring, and any field not yet assigned stays null.
	 */
	public DelfiReflectiveBeaconsManager(Context appContext) {
        try {
            setUpBeacons(appContext);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
    }

	/**
	 * Creates beacon manager instance
	 *
	 * @param context {@link Context}
	 * @return {@link Object}
	 * @throws ClassNotFoundException
	 * @throws NoSuchMethodException
	 * @throws InvocationTargetException
	 * @throws IllegalAccessException
	 */
	private static Object reflectBeaconManager(Context context) throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {
		Class<?> beaconManagerClass = Class.forName("org.altbeacon.beacon.BeaconManager");
		Method getInstanceForApplication = beaconManagerClass.getMethod("getInstanceForApplication", Context.class);

		// getInstanceForApplication is static, so the receiver passed to invoke is null.
		return getInstanceForApplication.invoke(null, context);
	}

	/**
	 * Initializes beacon manager instance
	 *
	 * @param beaconManager
	 * @throws NoSuchMethodException
	 * @throws InvocationTargetException
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 * @throws ClassNotFoundException
	 */
	private static void initBeaconManager(Object beaconManager) throws
			NoSuchMethodException,
			InvocationTargetException,
			IllegalAccessException,
			InstantiationException,
			ClassNotFoundException {
		Method setForegroundBetweenScanPeriod = beaconManager.getClass().getMethod("setForegroundBetweenScanPeriod", Long.TYPE);
		// Sets a pause of 10000 ms between foreground scan cycles; the primitive long parameter is
		// matched through Long.TYPE.
		setForegroundBetweenScanPeriod.invoke(beaconManager, 10000L);

		// Register a parser for the iBeacon frame layout:
		Class<?> beaconParserClass = Class.forName("org.altbeacon.beacon.BeaconParser");
		Method setBeaconLayout = beaconParserClass.getMethod("setBeaconLayout", String.class);
		Constructor<?> beaconParserConstructor = beaconParserClass.getConstructor();
		Object beaconParser = beaconParserConstructor.newInstance();
		// setBeaconLayout returns the parser, which is why its result replaces the local
		// reference.
		beaconParser = setBeaconLayout.invoke(beaconParser, "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24");

		Method getBeaconParsers = beaconManager.getClass().getMethod("getBeaconParsers");
		List<Object> parsers = (List<Object>)getBeaconParsers.invoke(beaconManager);
		// The parser is registered by adding it to the list the manager returns, so this relies on
		// getBeaconParsers handing back its live, mutable list.
		parsers.add(beaconParser);
	}

	/**
	 * Dynamic proxy handler for BootstrapNotifier interface:
	 */
	private static class DelfiBeaconBootstrapNotifier implements InvocationHandler {
		private Context mContext;
		private Object mBeaconManager;
		/**
		 * Range notifier proxy created on each region entry; a new entry replaces the previous
		 * one.
		 */
		private Object mRangeNotifier;
		
		
		public DelfiBeaconBootstrapNotifier(Context appContext, Object beaconManager) {
			mContext = appContext;
			mBeaconManager = beaconManager;
		}
		
		/**
		 * Dispatches by method name only: getApplicationContext returns the stored context,
		 * didEnterRegion switches the shared BeaconManager to ranging inside the entered region,
		 * and every other call, including the exit and state callbacks, does nothing and returns
		 * null.
		 */
		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			Object ret = null;
			if(method.getName().equals("getApplicationContext")) {
				ret = mContext;
			} else if(method.getName().equals("didEnterRegion")) {
				// args[0] is the region the library reports as entered.
				Log.d(TAG, args[0].toString());

				Class<?> rangeNotifierClass = Class.forName("org.altbeacon.beacon.RangeNotifier");
				mRangeNotifier = Proxy.newProxyInstance(rangeNotifierClass.getClassLoader(),
						new Class[] { rangeNotifierClass }, new DelfiBeaconRangeNotifier(mContext, mBeaconManager));

				Method setRangeNotifier = mBeaconManager.getClass().getMethod("setRangeNotifier", rangeNotifierClass);
				// The range notifier is set before ranging starts, so the first ranging result
				// already reaches it.
				setRangeNotifier.invoke(mBeaconManager, mRangeNotifier);

				try {
					// The method is looked up by the region's runtime class; any failure to find
					// or call it is swallowed, so ranging just does not start for this entry.
					Method startRangingBeaconsInRegion = mBeaconManager.getClass().getMethod("startRangingBeaconsInRegion", args[0].getClass());
					startRangingBeaconsInRegion.invoke(mBeaconManager, args[0]);
				}
				catch(Exception ex) { }
			} else if(method.getName().equals("didExitRegion")) {
			} else if(method.getName().equals("didDetermineStateForRegion")) {
			}

			return ret;
		}
	}

	/**
	 * Invocation handler behind the RangeNotifier proxy: it turns one ranging result into a server
	 * request and, from the reply, into a notification.
	 */
	private static class DelfiBeaconRangeNotifier implements InvocationHandler {

		private Context mContext;
		private Object mBeaconManager;

		
		public DelfiBeaconRangeNotifier(Context appContext, Object beaconManager) {
			mContext = appContext;
			mBeaconManager = beaconManager;
		}
		
		@Override
		public Object invoke(Object proxy, Method method, Object[] args)
				throws Throwable {
			// Only didRangeBeaconsInRegion is handled, with args[0] the ranged beacon collection
			// and args[1] the region; every call returns null.
			if(method.getName().equals("didRangeBeaconsInRegion")) {
				StringBuilder strBuilder = new StringBuilder();
				strBuilder.append("https://beacons.test.portal.example/et/all/api/?do=beaconrequest&phone_udid=");
				// The phone identifier comes from DelfiLiteUtil.getRandomUUID, and one indexed
				// parameter group per beacon follows it.
				strBuilder.append(DelfiLiteUtil.getRandomUUID(mContext));
				
				int counter = 0;
				for(Object beacon : (Collection<Object>) args[0]) {
					String id1 = beacon.getClass().getMethod("getId1").invoke(beacon).toString(),
						   id2 = beacon.getClass().getMethod("getId2").invoke(beacon).toString(),
						   id3 = beacon.getClass().getMethod("getId3").invoke(beacon).toString();

					Log.i(TAG, String.format(
							"Beacon detected with id1: %s, id2: %s, id3: %s",
							id1,
							id2,
							id3
							));

					if(id2 != null) {
						// Each accepted beacon adds three parameters under the next index, so two
						// beacons give beacon_data[0][...] then beacon_data[1][...], with id1 as
						// beacon_udid, id2 as major_version and id3 as minor_version.
						strBuilder.append(String.format(
								"&beacon_data[%d][beacon_udid]=%s&beacon_data[%d][major_version]=%s&beacon_data[%d][minor_version]=%s",
								counter, id1, counter, id2, counter, id3));
						counter++;
					}
				}
				
				// When no beacon was added, nothing is sent and ranging keeps going, so a later
				// callback can try again.
				if(counter != 0) {
					try {
						// Ranging is stopped before sending so that later ranging callbacks do not
						// repeat the report; the lookup uses the region's runtime class, and
						// failures are swallowed while the request still goes out.
						Method stopRangingBeaconsInRegion = mBeaconManager.getClass().getMethod("stopRangingBeaconsInRegion", args[1].getClass());
						stopRangingBeaconsInRegion.invoke(mBeaconManager, args[1]);
					}
					catch(Exception ex) { }
					
					Log.d(TAG, strBuilder.toString());
					
					// All data travels in the query string: the POST sends no body (doOutput
					// false), skips caches, and uses basic authentication from Const and a JSON
					// content type header.
					DelfiRequestProperties reqProperties = new DelfiRequestProperties(strBuilder.toString(), "POST");
			          reqProperties.setUseCaches(false);
			          reqProperties.setBasicAuthentication(Const.ZAVE_BASIC_AUTH_USERNAME,
			        		  							   Const.ZAVE_BASIC_AUTH_PWD);
			          reqProperties.setHeader("Content-type", "application/json");
			          reqProperties.setDoOutput(false);
			          reqProperties.setDoInput(true);
			          DelfiNetworkUtils.requestStringData(reqProperties,
			        		  						new DelfiNetworkUtils.DelfiRequestListener() {
													
														@Override
														public void onRequestCompleted(int resultCode,
																	String responseData) {
															Log.d(TAG, responseData);
															
															try {
																JSONObject jObj = new JSONObject(responseData);
																// A notification is shown only when the reply has a
																// data object and either no code or code 1; a
																// missing message becomes an empty string and a
																// missing url falls back to Const.HOST_URL.
																if(jObj.has("data") &&
																   (!jObj.has("code") ||
																   jObj.getInt("code") == 1)) {
																	
																	JSONObject dObj = (JSONObject)jObj.get("data");
																	sendNotification(mContext,
																					 dObj.has("message") ? dObj.getString("message") : "",
																					 dObj.has("url") ? dObj.getString("url") : Const.HOST_URL);
																}
															} catch (JSONException e) {
																// An unparsable reply is only printed, and no
																// notification follows.
																e.printStackTrace();
															}
														}
			          													});
				}
			}
			
			return null;
		}
	}

	/**
	 * Builds the region from Const.BEACON_UUIDs, configures the shared BeaconManager, then starts
	 * monitoring by constructing a RegionBootstrap with the notifier proxy; any reflection failure
	 * skips the remaining steps and propagates to the constructor.
	 */
	private void setUpBeacons(Context context) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException {
        // Monitor a region made of the configured beacon identifiers:
		Class<?> beaconIdentifierClass = Class.forName("org.altbeacon.beacon.Identifier");
		Class<?> beaconRegionClass = Class.forName("org.altbeacon.beacon.Region");
		Class<?> regionBootstrapClass = Class.forName("org.altbeacon.beacon.startup.RegionBootstrap");
		Class<?> bootstrapNotifierClass = Class.forName("org.altbeacon.beacon.startup.BootstrapNotifier");
		
		Method beaconIdentifierParseMethod = beaconIdentifierClass.getMethod("parse", String.class);
		
		ArrayList<Object> identifiers = new ArrayList<Object>();
		for(String uuid : Const.BEACON_UUIDs) {
			// Identifier.parse is static, so the class object passed as receiver is ignored; each
			// configured UUID string becomes one Identifier, in order.
			identifiers.add(beaconIdentifierParseMethod.invoke(beaconIdentifierClass, uuid));
		}

		Constructor<?> newRegionCtor = beaconRegionClass.getConstructor(String.class, List.class);
		// The region is built from the id string and the full identifier list.
		Object region = newRegionCtor.newInstance("example.beacon.boostrapRegion", identifiers);

		Object beaconManager = reflectBeaconManager(context);
		initBeaconManager(beaconManager);

		// newRegionCtor is reused here for the RegionBootstrap constructor that takes a
		// BootstrapNotifier and a Region.
		newRegionCtor = regionBootstrapClass.getConstructor(bootstrapNotifierClass, beaconRegionClass);
		mRegionBootstrap = newRegionCtor.newInstance(
				reflectBootstrapNotifier(context, beaconManager),
				region);
		
		// Enable the library's background power saver
		if(Build.VERSION.SDK_INT > 14) {
			// SDK_INT > 14 means API level 15 and above.
			Class<?> backgroundPowerSaver = Class.forName("org.altbeacon.beacon.powersave.BackgroundPowerSaver");
			Constructor<?> backgroundPowerSaverCtor = backgroundPowerSaver.getConstructor(Context.class);
			mPowerSaver = backgroundPowerSaverCtor.newInstance(context);
		}

		Log.d(TAG, "Beacon manager started");
	}

	/**
	 * Creates the BootstrapNotifier proxy in the interface's own class loader; its calls go to a
	 * DelfiBeaconBootstrapNotifier holding the given context and manager.
	 */
	private Object reflectBootstrapNotifier(Context appContext, Object beaconManager) throws ClassNotFoundException {
		Class<?> bootstrapNotifierClass = Class.forName("org.altbeacon.beacon.startup.BootstrapNotifier");

		return Proxy.newProxyInstance(bootstrapNotifierClass.getClassLoader(),
				new Class[] { bootstrapNotifierClass }, new DelfiBeaconBootstrapNotifier(appContext, beaconManager));
	}
    
    /**
     * Resources are looked up by name at run time: the app_name string for the title and the icon
     * drawable; getIdentifier returns 0 when a name is missing.
     */
    private static void sendNotification(Context context, String message, String msgUrl) {
        // Create an Intent for the activity you want to start
    	
    	String notificationName = context.getString(context.getResources().getIdentifier("app_name", "string", context.getPackageName()));
    	int notificationIcon = context.getResources().getIdentifier("icon", "drawable", context.getPackageName());
    	
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context)
                        .setContentTitle(notificationName)
                        .setContentText(message)
                        .setSmallIcon(notificationIcon);
        // Create the TaskStackBuilder and add the intent,
        // which inflates the back stack
        TaskStackBuilder stackBuilder =
                TaskStackBuilder.create(context);
        
        Intent targetIntent = new Intent(context,
            	DelfiLiteMain.class);
        
        JSONObject data = new JSONObject();
        try {
            data.put("url", msgUrl);
	        data.put("alert", message);
        }
        catch(Exception ex) { }
        
        // The target activity gets the url and message as a JSON string under the com.parse.Data
        // extra; failures while filling the JSON are swallowed.
        targetIntent.putExtra("com.parse.Data", data.toString());
        
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, and each new
        // notification replaces its extras.
        stackBuilder.addNextIntent(targetIntent);
        // Get the PendingIntent containing the entire back stack
        PendingIntent resultPendingIntent =
            stackBuilder.getPendingIntent(0,
                PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);
        
        NotificationManager notificationManager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        
        // The fixed id 1 makes every notification from here replace the previous one.
        notificationManager.notify(1, builder.build());
    }
}
