package ee.fm.delfi.notifications;

public class DelfiNotificationConst {
	
	/**
	 * These values are public and mutable, so any code can change them at runtime.
	 */
	public static int NOTIFICATION_ID = 7776;

	/**
	 * Set to true to use system default notification vibro pattern
	 */
	public static boolean NOTIFICATION_VIBRO_USE_DEFAULT = true;
	/**
	 * Alternating off/on durations in ms, starting with a 0 ms delay; it only applies when the
	 * default flag is false.
	 */
	public static long[] NOTIFICATION_VIBRO_PATTERN = { 0, 500, 400, 500, 400, 300, 200, 300, 200, 400, 1000 };

	// these constants describe how Parse.com passed JSON is filled with custom fields
	public static final String NOTIFICATION_DATA_KEY = "com.parse.Data";
	
	public static final String DATA_KEY_TITLE = "app_name";
	public static final String DATA_KEY_MESSAGE = "alert";
	public static final String DATA_KEY_URL = "url";
	public static final String DATA_KEY_SOUND = "sound";
	public static final String DATA_KEY_ICON = "icon";
	public static final String DATA_PUSH_HASH = "push_hash";
	public static final String DATA_KEY_ACTIVITY_CLASS = "mainActivityClass";

	// used to refer into res/raw/
	public final static String ANDROID_RESOURCE_PREFIX = "android.resource://";
	public final static String ANDROID_RESOURCE_RAW_TYPE = "raw";
	
}
