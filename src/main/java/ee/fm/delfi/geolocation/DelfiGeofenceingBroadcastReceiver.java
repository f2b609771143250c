/*
 * Forwards each broadcast to DelfiGeofencingIntentService, first handing that service this
 * context, which it later uses to post notifications.
 */
package ee.fm.delfi.geolocation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DelfiGeofenceingBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		DelfiGeofencingIntentService.setContext(context);
		intent.setClass(context, DelfiGeofencingIntentService.class);
		context.startService(intent);
	}

}
