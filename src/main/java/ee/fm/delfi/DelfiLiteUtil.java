/*
 * Gathers static helpers: looking up resources by name, reading JSON fields, posting work to the
 * main thread, fading out the splash image and keeping one random id per install in its own
 * preference file. It also turns a push intent's extras into a notification whose tap opens
 * DelfiNotificationActivity with the same extras, following the sound and vibration switches kept
 * by DelfiStorage. The only shared state is the pending notification URL, which one caller sets
 * and the next reader takes.
 */
package ee.fm.delfi;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import ee.fm.delfi.notifications.DelfiNotificationActivity;
import ee.fm.delfi.notifications.DelfiNotificationConst;

import java.util.UUID;

import org.json.JSONObject;

public class DelfiLiteUtil {

    /**
     * A preference file of its own, separate from DelfiStorage's; renaming the file or the key
     * loses the stored id, and a new one is made.
     */
    private static final String UUID_PREFERENCES_NAME = "delfi_uuid";
    private static final String KEY_UUID = "uuid";
    // Seconds in the background after which the page is scrolled up and reloaded
    private static final long AUTO_REFRESH_INTERVAL = 5 * 60;
    private static final long SPLASH_FADE_DURATION = 500;

    /**
     * The URL of a notification that the user opened and the main screen has not shown yet.
     */
    private static String mNotificationUrl;

    public static String safeGetString(JSONObject obj, String key) {
        // isNull is true both for a missing key and for a JSON null, so both give Java null
        // instead of the string that optString would return.
        return obj.isNull(key) ? null : obj.optString(key);
    }

    public static int getResId(Context context, String name, String type) {
        // getIdentifier gives 0 when no resource has that name and type; buildNotification tests
        // for that 0.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    @SuppressWarnings("deprecation")
    public static Drawable getDrawableRes(Context context, String name) {
        // A name with no drawable gives id 0, and getDrawable then throws
        // Resources.NotFoundException.
        return context.getResources().getDrawable(getResId(context, name, "drawable"));
    }

    public static String getStringValue(Context context, String name) {
        return context.getString(getResId(context, name, "string"));
    }

    public static void setBackgroundForView(String drawableName, View view) {
        // Id 0 from an unknown name removes the view's background instead of failing.
        view.setBackgroundResource(getResId(view.getContext(), drawableName, "drawable"));
    }

    public static Bitmap getBitmapForDrawable(Context context, int resId) {
        return BitmapFactory.decodeResource(context.getResources(), resId);
    }

    public static boolean isDebuggable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static void postRunnable(Context context, Runnable runnable) {
        // Queues the runnable even when called on the main thread, so it runs after the current
        // work and never inline.
        new Handler(context.getMainLooper()).post(runnable);
    }

    public static void fadeOutAndHideImage(final ImageView image) {
        Animation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setDuration(SPLASH_FADE_DURATION);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                // The animation only changes how the view is drawn; without GONE the image would
                // show again at full alpha once the fade ends.
                image.setVisibility(View.GONE);
            }
        });
        image.startAnimation(fadeOut);
    }

    /**
     * Made once and kept, so the page and the backend see one id per install.
     */
    public static synchronized String getRandomUUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(UUID_PREFERENCES_NAME, Context.MODE_PRIVATE);
        String uuid = prefs.getString(KEY_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            // synchronized keeps two threads of this process from both finding no id and storing
            // different ones; commit writes the id before the method returns.
            prefs.edit().putString(KEY_UUID, uuid).commit();
        }
        return uuid;
    }

    public static int generateNotificationId(String pushHash) {
        // Used as the PendingIntent request code. Pushes without a hash share one fixed id, so
        // with FLAG_UPDATE_CURRENT a later one replaces the earlier one's extras.
        return pushHash == null ? DelfiNotificationConst.NOTIFICATION_ID : pushHash.hashCode();
    }

    /**
     * A notification of the intent's extras; opening it shows them in DelfiNotificationActivity.
     */
    public static Notification buildNotification(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        // The activity is started from outside any of the app's activities, which needs
        // FLAG_ACTIVITY_NEW_TASK.
        Intent popupIntent = new Intent(context, DelfiNotificationActivity.class)
                .putExtras(extras)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setContentTitle(extras.getString(DelfiNotificationConst.DATA_KEY_TITLE))
                .setContentText(extras.getString(DelfiNotificationConst.DATA_KEY_MESSAGE))
                .setSmallIcon(getResId(context, DelfiNotificationConst.DATA_KEY_ICON, "drawable"))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context,
                        generateNotificationId(extras.getString(DelfiNotificationConst.DATA_PUSH_HASH)),
                        popupIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        if (DelfiStorage.isNotificationSoundEnabled(context)) {
            String sound = extras.getString(DelfiNotificationConst.DATA_KEY_SOUND);
            // A sound name counts only if a raw resource of that name exists; a missing or unknown
            // name falls back to the default notification sound. With the sound switch off, no
            // sound is set.
            if (sound != null && getResId(context, sound, DelfiNotificationConst.ANDROID_RESOURCE_RAW_TYPE) != 0) {
                builder.setSound(Uri.parse(DelfiNotificationConst.ANDROID_RESOURCE_PREFIX + context.getPackageName()
                        + "/" + DelfiNotificationConst.ANDROID_RESOURCE_RAW_TYPE + "/" + sound));
            } else {
                builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            }
        }
        if (DelfiStorage.isNotificationVibroEnabled(context)) {
            if (DelfiNotificationConst.NOTIFICATION_VIBRO_USE_DEFAULT) {
                builder.setDefaults(Notification.DEFAULT_VIBRATE);
            } else {
                builder.setVibrate(DelfiNotificationConst.NOTIFICATION_VIBRO_PATTERN);
            }
        }
        return builder.build();
    }

    public static boolean isTimeToAutoRefresh(long unixTime) {
        // unixTime is in seconds. Left at 1000 s and back at 1300 s gives 1300 - 1000 = 300 >=
        // 300, so refresh; back at 1299 s gives 299, so no refresh.
        return System.currentTimeMillis() / 1000L - unixTime >= AUTO_REFRESH_INTERVAL;
    }

    public static void setNotificationUrl(String url) {
        mNotificationUrl = url;
    }

    /**
     * Read once: the main screen that asks for it is the one that shows it.
     */
    public static String getNotificationUrl() {
        // A second call returns null until setNotificationUrl runs again.
        String url = mNotificationUrl;
        mNotificationUrl = null;
        return url;
    }
}
