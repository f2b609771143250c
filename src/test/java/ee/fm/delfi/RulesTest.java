/*
 * Robolectric unit checks of small rules across the app: which hosts get the ad-free header, how
 * the saved scroll offset is derived, how share payloads and share-target names are parsed, which
 * request properties reach an HttpURLConnection, how request failures are reported, and how
 * geofence ids and GeoJSON points are handled. Each test builds its object directly on the shared
 * application context and uses no backend. The one network test points at a loopback port where
 * the connection is expected to fail.
 */
package ee.fm.delfi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import ee.fm.delfi.geolocation.DelfiGeoJSONItem;
import ee.fm.delfi.geolocation.DelfiGeofenceRegion;
import ee.fm.delfi.geolocation.DelfiGeofencingManager;
import ee.fm.delfi.socialkit.DelfiSocialNetInfo;
import ee.fm.delfi.socialkit.DelfiSocialShareData;
import ee.fm.delfi.webkit.DelfiNetworkUtils;
import ee.fm.delfi.webkit.DelfiRequestProperties;
import ee.fm.delfi.webkit.DelfiWebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Robolectric's application context, used for the web views and the geofencing manager built
     * here.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** The ad-free header goes to the host, not to a look-alike host or one whose path names it. */
    @Test
    public void adFreeHeaderOnlyForTheHost() {
        DelfiWebView webView = new DelfiWebView(app);
        // The token is stored against this web view, so the loads below show whether it goes out
        // as the X-ADF header.
        DelfiStorage.setADFToken(webView, "token-1");
        // The host in upper case still gets the header, so the host comparison ignores case.
        webView.loadUrl("http://PORTAL.example/news");
        assertEquals("token-1", shadowOf(webView).getLastAdditionalHttpHeaders().get("X-ADF"));
        webView.loadUrl("http://notportal.example/");
        // A null map means no extra headers at all went with this load.
        assertNull(shadowOf(webView).getLastAdditionalHttpHeaders());
        // The host named only in the path does not count.
        webView.loadUrl("http://other.example/portal.example");
        assertNull(shadowOf(webView).getLastAdditionalHttpHeaders());
        webView.removeExtraHeader("X-ADF");
    }

    /** The saved scroll is the scroll less the page's offset, at least 0. */
    @Test
    public void savedScrollClampedAtZero() {
        DelfiWebView webView = new DelfiWebView(app);
        // Page offset 200: a scroll of 250 saves 250 - 200 = 50, while a scroll of 150 gives -50,
        // which is clamped to 0.
        webView.setAdditionalYOffset("http://portal.example/news/1", 200);
        webView.scrollTo(0, 250);
        assertEquals(50, savedY(webView));
        webView.scrollTo(0, 150);
        assertEquals(0, savedY(webView));
    }

    /** Share payload: "URL" wins over "url", "undefined" becomes empty, non-JSON gives empty fields. */
    @Test
    public void sharePayloadParsing() {
        // Both "URL" and "url" are present and the expected "A" shows the capitalised key wins.
        // The "undefined" title becomes an empty caption and the missing image gives an empty
        // image URL, hence "A||T|".
        DelfiSocialShareData data = new DelfiSocialShareData("{\"URL\":\"A\",\"url\":\"B\",\"title\":\"undefined\",\"text\":\"T\"}");
        assertEquals("A||T|", data.getURL() + "|" + data.getCaption() + "|" + data.getDescription() + "|" + data.getImageURL());
        // Plain text, truncated JSON and null must all give four empty strings instead of
        // throwing, so their concatenation is empty.
        for (String bad : new String[] { "not json", "{broken", null }) {
            data = new DelfiSocialShareData(bad);
            assertEquals("", data.getURL() + data.getCaption() + data.getDescription() + data.getImageURL());
        }
    }

    /** Share targets are found by display or constant name, ignoring case. */
    @Test
    public void socialNetByName() {
        // The display name "message" and the constant name "sms" both map to SMS, and an unknown
        // name gives null rather than an exception.
        assertEquals(DelfiSocialNetInfo.SMS, DelfiSocialNetInfo.getByName("message"));
        assertEquals(DelfiSocialNetInfo.SMS, DelfiSocialNetInfo.getByName("sms"));
        assertNull(DelfiSocialNetInfo.getByName("Pigeon"));
    }

    /** Only the properties set are applied; basic auth becomes the Authorization header. */
    @Test
    public void requestPropertiesApplyOnlyWhatWasSet() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://x.portal.example/").openConnection();
        // These values are set on the connection beforehand and must still hold after the first
        // apply, showing that properties left unset do not touch the connection.
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        // The URL is null here because only the method and the authentication are applied to a
        // connection that is already open.
        DelfiRequestProperties props = new DelfiRequestProperties(null, "POST");
        props.setBasicAuthentication("zave", "pw");
        props.applyToConnection(connection);
        assertEquals("POST", connection.getRequestMethod());
        assertTrue(connection.getDoOutput() && connection.getDoInput() && !connection.getUseCaches());
        // The header is read back from the properties object. It is the Basic form of the name and
        // password set above.
        assertEquals("Basic emF2ZTpwdw==", props.getHeader("Authorization"));
        // Both flags are now set explicitly, so the second apply must overwrite what the
        // connection held.
        props.setDoInput(false);
        props.setUseCaches(true);
        props.applyToConnection(connection);
        assertTrue(!connection.getDoInput() && connection.getUseCaches());
    }

    /** A malformed URL reports 400, a failed connection 500. */
    @Test
    public void requestErrorsReported() throws Exception {
        List<Integer> codes = new ArrayList<Integer>();
        // Expected order: the malformed URL reports 400 first, then the failed connection to
        // loopback port 1 reports 500.
        for (String url : new String[] { "nota url", "http://127.0.0.1:1/" })
            DelfiNetworkUtils.requestStringData(new DelfiRequestProperties(url, "GET"), (code, text) -> codes.add(code));
        // Polls up to 100 times, 50 ms apart (about 5 s), idling the main looper each time until
        // both callbacks have run.
        for (int i = 0; i < 100 && codes.size() < 2; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Arrays.asList(400, 500), codes);
    }

    /** A second geofence of a kept request id is refused. */
    @Test
    public void geofenceIdsAreUnique() {
        DelfiGeofencingManager manager = new DelfiGeofencingManager(app, 0);
        manager.addGeofence("a", new DelfiGeofenceRegion("a", 58.5, 25.5, 100), 0);
        // Same id "a" with a different centre and radius: addGeofence returns false and the count
        // stays at 1.
        assertFalse(manager.addGeofence("a", new DelfiGeofenceRegion("a", 59.4, 24.7, 50), 0));
        assertEquals(1, manager.getGeofences().size());
    }

    /** A GeoJSON feature gives id, latitude (second), longitude (first) and radius, also of whole numbers. */
    @Test
    public void geoJsonFeature() throws Exception {
        // GeoJSON lists longitude first, so the coordinates 25.5034,58.5012 give latitude 58.5012
        // and longitude 25.5034. The radius 150 comes from properties.
        DelfiGeoJSONItem item = new DelfiGeoJSONItem(feature("25.5034,58.5012"));
        assertEquals("r1 58.5012 25.5034 150", item.id() + " " + item.latitude() + " " + item.longitude() + " " + item.radius());
        // Whole-number coordinates "24,59" must still read as doubles and print as 59.0 and 24.0.
        item = new DelfiGeoJSONItem(feature("24,59"));
        assertEquals("59.0 24.0", item.latitude() + " " + item.longitude());
    }

    /**
     * Builds a one-point Feature with id r1 and radius 150. The raw coordinate text is put
     * unquoted inside the coordinates array.
     */
    private static JSONObject feature(String coordinates) throws Exception {
        return new JSONObject("{\"type\":\"Feature\",\"id\":\"r1\",\"geometry\":{\"type\":\"Point\",\"coordinates\":["
                + coordinates + "]},\"properties\":{\"radius\":150}}");
    }

    /**
     * Saves the view's state into a fresh Bundle and reads yOffset from the PageState stored under
     * SAVED_PAGE_STATE_KEY.
     */
    private static int savedY(DelfiWebView webView) {
        Bundle state = new Bundle();
        webView.saveState(state);
        return ((DelfiWebView.PageState) state.getParcelable(DelfiWebView.SAVED_PAGE_STATE_KEY)).yOffset();
    }
}
