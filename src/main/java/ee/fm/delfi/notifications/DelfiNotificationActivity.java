/*
 * Shows a pushed message as a popup built from the extras of the launching intent, and lets the
 * user open a main activity or close the popup. The push receiver writes the target activity class
 * into an extra. The Show button cancels the notification using the same push hash tag and id the
 * receiver posted it under, so both files must derive them the same way.
 */
package ee.fm.delfi.notifications;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import ee.fm.delfi.DelfiLiteMain;
import ee.fm.delfi.DelfiLiteUtil;

/**
 * Popup showing a received push notification
 */
public class DelfiNotificationActivity extends Activity {

	/**
	 * Activity opened by the Show button; onCreate sets it before either listener can run.
	 */
	private Class mMainActivityClass;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Layout and view ids are looked up by name at runtime rather than through R constants.
		setContentView(DelfiLiteUtil.getResId(this, "notification_popup", "layout"));
		final Intent intent = getIntent();
		if (intent != null) {
			final Bundle extras = intent.getExtras();			
			DelfiLiteUtil.setNotificationUrl(extras.getString(DelfiNotificationConst.DATA_KEY_URL));
			// A missing class name and a class that cannot be loaded both fall back to
			// DelfiLiteMain.
			String clsStr = extras.getString(DelfiNotificationConst.DATA_KEY_ACTIVITY_CLASS);
			if (clsStr != null) {
				try {
					mMainActivityClass = Class.forName(extras.getString(DelfiNotificationConst.DATA_KEY_ACTIVITY_CLASS));
				}
				catch (ClassNotFoundException e) {
					e.printStackTrace();
					mMainActivityClass = DelfiLiteMain.class;
				}
			} else {
				mMainActivityClass = DelfiLiteMain.class;
			}

			View icon = findViewById(DelfiLiteUtil.getResId(this, "image_icon", "id"));
			DelfiLiteUtil.setBackgroundForView(DelfiNotificationConst.DATA_KEY_ICON, icon);

			// show notification text
			TextView text = (TextView) findViewById(DelfiLiteUtil.getResId(this, "text_message", "id"));
			// With message "Hi" and url "x", the text reads "Hi: x".
			text.setText(String.format("%s: %s", extras.getString(DelfiNotificationConst.DATA_KEY_MESSAGE), extras.getString(DelfiNotificationConst.DATA_KEY_URL)));

			// open the main activity and cancel the shown notification
			findViewById(DelfiLiteUtil.getResId(this, "button_show", "id"))
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The received intent, with all its extras, is retargeted to the main
							// activity; FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an
							// existing instance of it.
							startActivity(intent.setClass(
									DelfiNotificationActivity.this,
									mMainActivityClass).addFlags(
									Intent.FLAG_ACTIVITY_CLEAR_TOP));
							String pushHash = extras.getString(DelfiNotificationConst.DATA_PUSH_HASH);
							NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
							// Cancels by the tag and id derived from the push hash, matching how
							// the notification was posted.
							notificationManager.cancel(pushHash, DelfiLiteUtil.generateNotificationId(pushHash));
						}
					});

			findViewById(DelfiLiteUtil.getResId(this, "button_close", "id"))
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							finish();
						}
					});
		}
	}
}
