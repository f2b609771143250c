/*
 * Turns Parse push broadcasts into this app's own notifications. onReceive drops every broadcast
 * unless pushes are enabled both in constants and in stored settings; otherwise the Parse base
 * receiver dispatches to onPushReceive. That method unpacks the Parse JSON payload into flat
 * intent extras, which the built notification and DelfiNotificationActivity later read, and posts
 * the notification under the push hash. The remaining overrides, except getLargeIcon, only
 * delegate to the base class.
 */
package ee.fm.delfi.notifications;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.parse.ParsePushBroadcastReceiver;

import ee.fm.delfi.Const;
import ee.fm.delfi.DelfiLiteUtil;
import ee.fm.delfi.DelfiStorage;

import org.json.JSONException;
import org.json.JSONObject;

public class DelfiParsePushBroadcastReceiver extends ParsePushBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Const.USE_PUSHES && DelfiStorage.isPushEnabled(context)) {
            super.onReceive(context, intent);
        }
    }

    @Override
    protected void onPushReceive(Context context, Intent intent) {
        // The class name is stored as an extra so the popup can later open the same activity that
        // Parse would have chosen.
        String clsName = getActivity(context, intent).getName();
        String jsonString = intent.getExtras().getString(DelfiNotificationConst.NOTIFICATION_DATA_KEY);
        // Without a payload, nothing is posted at all.
        if (jsonString == null || jsonString.isEmpty()) {
            return;
        }
        try {
            JSONObject obj = new JSONObject(jsonString);
            // The title comes from an app string value looked up through the context, not from the
            // payload; the other fields are copied from the JSON under the same keys.
            intent.putExtra(DelfiNotificationConst.DATA_KEY_MESSAGE, DelfiLiteUtil.safeGetString(obj, DelfiNotificationConst.DATA_KEY_MESSAGE))
                    .putExtra(DelfiNotificationConst.DATA_KEY_TITLE, DelfiLiteUtil.getStringValue(context, DelfiNotificationConst.DATA_KEY_TITLE))
                    .putExtra(DelfiNotificationConst.DATA_KEY_URL, DelfiLiteUtil.safeGetString(obj, DelfiNotificationConst.DATA_KEY_URL))
                    .putExtra(DelfiNotificationConst.DATA_KEY_SOUND, DelfiLiteUtil.safeGetString(obj, DelfiNotificationConst.DATA_KEY_SOUND))
                    .putExtra(DelfiNotificationConst.DATA_PUSH_HASH, DelfiLiteUtil.safeGetString(obj, DelfiNotificationConst.DATA_PUSH_HASH))
                    .putExtra(DelfiNotificationConst.DATA_KEY_ACTIVITY_CLASS, clsName);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            String pushHash = DelfiLiteUtil.safeGetString(obj, DelfiNotificationConst.DATA_PUSH_HASH);
            // A push without a hash is parsed but never shown, because the hash supplies both the
            // tag and the numeric id, which DelfiNotificationActivity reuses to cancel it.
            if (pushHash != null) {
                notificationManager.notify(pushHash, DelfiLiteUtil.generateNotificationId(pushHash), DelfiLiteUtil.buildNotification(context, intent));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // On malformed JSON, the base class's default notification handling takes over.
            super.onPushReceive(context, intent);
        }
    }

    @Override
    protected void onPushOpen(Context context, Intent intent) {
        super.onPushOpen(context, intent);
    }

    @Override
    protected void onPushDismiss(Context context, Intent intent) {
        super.onPushDismiss(context, intent);
    }

    @Override
    protected Class<? extends Activity> getActivity(Context context,
                                                    Intent intent) {
        return super.getActivity(context, intent);
    }

    @Override
    protected int getSmallIconId(Context context, Intent intent) {
        return super.getSmallIconId(context, intent);
    }

    @Override
    protected Bitmap getLargeIcon(Context context, Intent intent) {
        Bitmap bitmap = super.getLargeIcon(context, intent);
        // When Parse supplies no large icon, a bitmap is made from the small icon resource
        // instead.
        if (bitmap == null) {
            return DelfiLiteUtil.getBitmapForDrawable(context, getSmallIconId(context, intent));
        } else {
            return bitmap;
        }
    }

    @Override
    protected Notification getNotification(Context context, Intent intent) {
        return super.getNotification(context, intent);
    }

}
