/*
 * Reads and writes the app's settings in one private preference file: three on/off switches that
 * default to on, the saved page with its offsets and expiry, and the ad-free token. Every write
 * uses commit, so it is on disk before the setter returns. The token is also cached in a static
 * field: setADFToken and isAdFree refresh it and getADFreeToken only reads it, so getADFreeToken
 * returns null until one of the other two has run in this process.
 */
package ee.fm.delfi;

import android.content.Context;
import android.content.SharedPreferences;

import ee.fm.delfi.webkit.DelfiWebView;

/**
 * The user's settings, the saved reading position and the ad-free token, kept in the app's
 * shared preferences.
 */
public class DelfiStorage {

    /**
     * Separate from the file DelfiLiteUtil keeps the install id in; renaming this one resets every
     * setting to its default.
     */
    private static final String PREFERENCES_NAME = "delfi_storage";
    private static final String KEY_PUSH_ENABLED = "push_enabled";
    private static final String KEY_NOTIFICATION_SOUND_ENABLED = "notification_sound_enabled";
    private static final String KEY_NOTIFICATION_VIBRO_ENABLED = "notification_vibro_enabled";
    private static final String KEY_PAGE_URL = "page_url";
    private static final String KEY_PAGE_X_OFFSET = "page_x_offset";
    private static final String KEY_PAGE_Y_OFFSET = "page_y_offset";
    private static final String KEY_PAGE_VALID_UNTIL = "page_valid_until";
    private static final String KEY_ADF_TOKEN = "adf_token";

    /**
     * The token last kept or read by isAdFree; getADFreeToken has no context to read it with.
     */
    private static String mADFreeToken;

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isPushEnabled(Context context) {
        // True when never set, so pushes, sound and vibration all start on.
        return getPreferences(context).getBoolean(KEY_PUSH_ENABLED, true);
    }

    public static void setPushEnabled(Context context, boolean value) {
        getPreferences(context).edit().putBoolean(KEY_PUSH_ENABLED, value).commit();
    }

    public static boolean isNotificationSoundEnabled(Context context) {
        return getPreferences(context).getBoolean(KEY_NOTIFICATION_SOUND_ENABLED, true);
    }

    public static void setNotificationSoundEnabled(Context context, boolean value) {
        getPreferences(context).edit().putBoolean(KEY_NOTIFICATION_SOUND_ENABLED, value).commit();
    }

    public static boolean isNotificationVibroEnabled(Context context) {
        return getPreferences(context).getBoolean(KEY_NOTIFICATION_VIBRO_ENABLED, true);
    }

    public static void setNotificationVibroEnabled(Context context, boolean value) {
        getPreferences(context).edit().putBoolean(KEY_NOTIFICATION_VIBRO_ENABLED, value).commit();
    }

    public static void savePageState(Context context, DelfiWebView.PageState pageState) {
        // All four values go into one edit, so one commit stores them together.
        getPreferences(context).edit()
                .putString(KEY_PAGE_URL, pageState.pageURL())
                .putInt(KEY_PAGE_X_OFFSET, pageState.xOffset())
                .putInt(KEY_PAGE_Y_OFFSET, pageState.yOffset())
                .putLong(KEY_PAGE_VALID_UNTIL, pageState.validUntil())
                .commit();
    }

    /**
     * With nothing saved the state has no URL, so it is not valid.
     */
    public static DelfiWebView.PageState loadPageState(Context context) {
        SharedPreferences prefs = getPreferences(context);
        // With nothing stored, the defaults are null, 0, 0 and 0 for the URL, the two offsets and
        // the expiry.
        return new DelfiWebView.PageState(prefs.getString(KEY_PAGE_URL, null),
                prefs.getInt(KEY_PAGE_X_OFFSET, 0),
                prefs.getInt(KEY_PAGE_Y_OFFSET, 0),
                prefs.getLong(KEY_PAGE_VALID_UNTIL, 0));
    }

    /**
     * Keeps the token and gives the view its header for the host's pages.
     */
    public static void setADFToken(DelfiWebView webView, String token) {
        // The token is stored first, then cached, then handed to the view as an X-ADF header, so
        // it survives a restart as well as reaching this view.
        getPreferences(webView.getContext()).edit().putString(KEY_ADF_TOKEN, token).commit();
        mADFreeToken = token;
        webView.addExtraHeader("X-ADF", token);
    }

    public static boolean isAdFree(Context context) {
        // Overwrites the cache with the stored value on each call, including null when no token is
        // stored.
        mADFreeToken = getPreferences(context).getString(KEY_ADF_TOKEN, null);
        return mADFreeToken != null;
    }

    public static String getADFreeToken() {
        return mADFreeToken;
    }
}
