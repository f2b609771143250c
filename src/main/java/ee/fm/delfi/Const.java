/*
 * Holds compile-time settings used across the app: feature switches, the portal host and its entry
 * in URL_PARTS_TO_PASS, splash and status-bar look, the saved-page lifetime, and the geofence and
 * beacon backend's endpoints and login. It also holds three page scripts. Each script adds
 * functions to one shared window.MobileAPI object, and those functions forward to the Java bridges
 * registered as delfi_defaultJSInterface and delfi_PTR_JSInterface. Those bridge names must match
 * the names used when the bridges are registered.
 */
package ee.fm.delfi;

import ee.fm.delfi.datatypes.DelfiExcludesList;

/**
 * Build-time settings: feature switches, the portal's addresses, the backend's credentials and
 * the script that gives each page its bridge to the app.
 */
public class Const {

    // Feature switches
    public static final boolean USE_PORTRAIT = true;
    /**
     * Each switch is a static final constant, so Java inlines it into every class that reads it;
     * after changing one, rebuild those classes as well, not only this one.
     */
    public static final boolean CHANGE_STATUS_BAR = true;
    public static final boolean USE_SPLASH = true;
    public static final boolean USE_PUSHES = true;
    public static final boolean USE_GEOFENCE_FEATURE = true;
    public static final boolean USE_JS_INTERFACE = true;
    public static final boolean USE_FEATURE_ADFREE = true;
    public static final boolean USE_PULL_TO_REFRESH = true;
    public static final boolean SAVED_PAGE_STATE_ENABLED = true;
    public static final boolean USE_BASIC_AUTH = true;
    public static final boolean GEOFENCE_NOTIFICATION_ENABLED = true;
    public static final boolean GEOFENCE_BROADCASTING = true;
    public static final boolean FORCE_WEBVIEW_DEBUG = false;

    // The portal
    public static final String HOST_URL = "http://portal.example";
    /**
     * Filled by the instance initializer of an anonymous subclass, which runs once when this class
     * is loaded.
     */
    public static final DelfiExcludesList URL_PARTS_TO_PASS = new DelfiExcludesList() {{
        add("portal.example");
    }};

    // Look and timing
    public static final String SPLASH_DISPLAY_LENGTH = "2000";
    public static final String STATUS_BAR_COLOR = "#0B3D6E";
    /**
     * Milliseconds: 30 * 60 * 1000 = 1,800,000, or 30 minutes. The state test moves the clock this
     * far plus one second and then sees the host URL load instead of the saved page.
     */
    public static final long SAVED_PAGE_STATE_TTL = 30 * 60 * 1000L;

    // The backend of geofences and beacons
    public static final String GEOFENCE_REGIONS_SOURCE_URL = "https://zave.test.portal.example/et/all/api/?do=geofences";
    public static final String GEOFENCE_TARGET_URL = "https://zave.test.portal.example/et/all/api/?do=geofenceevent";
    public static final String GEOFENCE_NOTIFICATION_URL = "https://zave.test.portal.example/et/all/api/?do=geofencenotification";
    public static final String ZAVE_BASIC_AUTH_USERNAME = "zave";
    public static final String ZAVE_BASIC_AUTH_PWD = "example-password";
    public static final String[] BEACON_UUIDs = { "6a1c3f0e-52b4-4d8e-9f27-3b8c1d0e7a45" };

    // Page script: one object whose functions call the app's bridges
    public static final String JS_MOBILE_API = "javascript:window.MobileAPI = window.MobileAPI || {};"
            + "MobileAPI.getIMEI = function() { return delfi_defaultJSInterface.getIMEI(); };"
            + "MobileAPI.sharePayload = function(target, payload) { delfi_defaultJSInterface.sharePayload(target, payload); };"
            + "MobileAPI.openLayer = function(url) { delfi_defaultJSInterface.openLayer(url); };"
            + "MobileAPI.closeLayer = function() { delfi_defaultJSInterface.closeLayer(); };"
            + "MobileAPI.changedURL = function(url, pageYOffset) { delfi_defaultJSInterface.changedURL(url, pageYOffset); };";
    /**
     * Each script reuses window.MobileAPI if it already exists, so a script that runs later adds
     * its functions without wiping those of the others.
     */
    public static final String JS_MOBILE_API_ADF = "javascript:window.MobileAPI = window.MobileAPI || {};"
            + "MobileAPI.activateAdFree = function(token) { delfi_defaultJSInterface.activateAdFree(token); };";
    public static final String JS_MOBILE_API_PTR = "javascript:window.MobileAPI = window.MobileAPI || {};"
            + "MobileAPI.enablePullToRefresh = function(enable) { delfi_PTR_JSInterface.enablePullToRefresh(enable); };";
}
