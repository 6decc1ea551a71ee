/*
 * Drives location sharing under Robolectric with two shadows: Places answers Geocoder lookups from
 * a static table keyed by coordinates rounded to four decimals, and Play returns whatever Play
 * services status a test sets. setUp resets both shadows, clears the static LATITUDE fields of
 * GoogleApiClass, MapActivity and MainActivity, signs up a user and stores its login at
 * 12.97,77.59. The tests move MapActivity's camera, start MainActivity, pick HomeActivity's marker
 * item or start XMPPService. They then check shared prefs, toasts, dialogs and notifications, and
 * read the user's place back from the server through serverPlace. Results arrive asynchronously,
 * so they are awaited with waitUntil under time limits.
 */
package com.galmevex.galmevex;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static com.galmevex.galmevex.TestSupport.assertPrefs;
import static com.galmevex.galmevex.TestSupport.assertStarted;
import static com.galmevex.galmevex.TestSupport.click;
import static com.galmevex.galmevex.TestSupport.pref;
import static com.galmevex.galmevex.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sharing a location (MapActivity, server part) and the automatic location. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {LocationTest.Places.class, LocationTest.Play.class})
public class LocationTest {

    /**
     * The phone's geocoder: the address registered for a point (to 4 decimals), none elsewhere, or
     * failing while down (Robolectric's own shadow answers per object; the app makes one per lookup).
     */
    @Implements(Geocoder.class)
    public static class Places {
        /**
         * Static, so every Geocoder the app creates reads the same table. setUp never clears it,
         * so entries from earlier tests in the JVM stay. A concurrent map because the test thread
         * writes it while lookups may read it from another thread.
         */
        static final Map<String, Address> ADDRESSES = new ConcurrentHashMap<>();
        /**
         * When true, every lookup throws IOException. Volatile so a lookup on another thread sees
         * the change; setUp sets it back to false.
         */
        static volatile boolean down;

        static void at(double latitude, double longitude, String road, String area, String city) {
            Address address = new Address(Locale.US);
            address.setAddressLine(0, road);
            if (area != null) address.setAddressLine(1, area);
            address.setLocality(city);
            ADDRESSES.put(key(latitude, longitude), address);
        }

        /**
         * Rounds both coordinates to four decimals with a dot separator, so 12.97163,77.5946 and
         * 12.9716,77.5946 both become "12.9716,77.5946" and find the same address.
         */
        static String key(double latitude, double longitude) {
            return String.format(Locale.US, "%.4f,%.4f", latitude, longitude);
        }

        @Implementation
        protected static boolean isPresent() {
            // Makes Geocoder.isPresent() report true in every test.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
            if (down) throw new IOException("geocoder service down");
            Address address = ADDRESSES.get(key(latitude, longitude));
            return address == null ? new ArrayList<>() : Collections.singletonList(address);
        }
    }

    /** The phone's Play services: usable unless a test sets another status. */
    @Implements(GoogleApiAvailability.class)
    public static class Play {
        /**
         * Returned for every availability check; as a static field it holds for all instances, and
         * setUp puts it back to SUCCESS.
         */
        static volatile int status;

        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return status;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    // The signed-up user's JSON; its id is used to ask the server for the stored place.
    private JSONObject me;

    @Before
    public void setUp() throws Exception {
        // Both shadows keep static state between tests, so each test starts with the geocoder up
        // and Play services usable.
        Places.down = false;
        Play.status = ConnectionResult.SUCCESS;
        // Statics of earlier tests in this JVM: no place known yet.
        GoogleApiClass.LATITUDE = MapActivity.LATITUDE = MainActivity.LATITUDE = "";
        // A new user for each test, whose stored login places it at 12.97,77.59 before any
        // activity is built.
        me = TestSupport.signUp("Tara Iyer", "female", 12.97, 77.59);
        TestSupport.storeLogin(app, me, 12.97, 77.59);
        TestSupport.bindXmppService();
    }

    /** Where the server has the user now. */
    private String serverPlace() {
        // Asks getprofile.php for the user's own profile, with id and myid both set to the user's
        // id, and joins its lat and long as the server returns them, e.g. "13.0,77.6". Any failure
        // becomes an AssertionError, so the lambdas passed to waitUntil can call this without
        // handling checked exceptions.
        try {
            JSONObject profile = new JSONObject(TestSupport.post("http://app-server.example/android/getprofile.php",
                    "id", me.getString("id"), "myid", me.getString("id")));
            return profile.getString("lat") + "," + profile.getString("long");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    // getMapAsync delivers the map through a callback, so the map is caught in a one-element array
    // and the main looper is idled to run that callback. The result is null if the callback has
    // not run by then.
    private static GoogleMap map(MapActivity activity) {
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.gpsmap)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    // Moves the camera at zoom 14, idles the looper so the camera listener fires, then waits up to
    // 10 s for the place label to contain the expected text.
    private static void moveTo(MapActivity activity, double latitude, double longitude, String shown) {
        map(activity).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 14));
        shadowOf(Looper.getMainLooper()).idle(); // the camera-change listener starts the lookup
        TextView place = (TextView) activity.findViewById(R.id.maplocationame);
        waitUntil("the address lookup", 10000, () -> place.getText().toString().contains(shown));
    }

    @Test
    public void sharingAPlaceStoresItAndSendsItToTheServer() throws Exception {
        // Each part of the label ends with a space, so road, area and city give "MG Road Shivaji
        // Nagar Bengaluru ", and a missing area leaves two spaces.
        Places.at(12.9716, 77.5946, "MG Road", "Shivaji Nagar", "Bengaluru");
        Places.at(12.9763, 77.5929, "Cubbon Road", null, "Bengaluru");
        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
        moveTo(map, 12.9716, 77.5946, "MG Road Shivaji Nagar Bengaluru ");
        // An address of one line keeps nothing of the place before.
        moveTo(map, 12.9763, 77.5929, "Cubbon Road  Bengaluru ");

        // Saving stores the last address and position in prefs; LocalArea is empty because the
        // last address had only one line.
        click(map.getWindow().getDecorView(), map.getString(R.string.save));
        assertEquals("Sharing location ...", ShadowToast.getTextOfLatestToast());
        assertPrefs("RoadName", "Cubbon Road", "LocalArea", "", "City", "Bengaluru", "latitude", "12.9763", "longitude", "77.5929");
        // Waits for the activity to finish; the success toast and the server's place are checked
        // only after that.
        waitUntil("newlocation.php", 10000, map::isFinishing);
        assertEquals("Location shared successfully.", ShadowToast.getTextOfLatestToast());
        // map2refresh is "true" once the share has succeeded.
        assertPrefs("map2refresh", "true");
        assertEquals("12.9763,77.5929", serverPlace());
    }

    @Test
    public void mapShowsLookupProblemsAndSavesOnlyAMovedMap() throws Exception {
        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
        // Not moved yet: nothing to save.
        map.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        // Done before any camera move neither finishes the screen nor changes the latitude stored
        // at login.
        assertFalse(map.isFinishing());
        assertPrefs("latitude", "12.97");

        // No address is registered for 10.5,76.2, so the label shows the dragmap text; with the
        // geocoder down, the next lookup shows the problem text instead.
        moveTo(map, 10.5, 76.2, map.getString(R.string.dragmap));
        Places.down = true;
        moveTo(map, 10.6, 76.3, map.getString(R.string.problem));

        // The my-location button opens a dialog whose texts include the gpswait string.
        click(map.getWindow().getDecorView(), map.getString(R.string.my_location));
        assertTrue(TestSupport.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(map.getString(R.string.gpswait)));

        // Once the map has moved, done saves its position even though no address was found, and
        // the server ends up with 10.6,76.3.
        map.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        waitUntil("newlocation.php", 10000, map::isFinishing);
        assertEquals("10.6,76.3", serverPlace());
    }

    @Test
    public void mapOffersToTurnOnGpsWhenPlayServicesNeedAnUpdate() {
        // Set before building, so the screen sees outdated Play services from the start; the wait
        // allows up to 10 s for the alert that comes after a delay.
        Play.status = ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED;
        MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
        // 4 seconds after the screen opens.
        waitUntil("the turn-on-GPS offer", 10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(map.getString(R.string.gpswait), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void appStartLooksUpTheNewPlaceAndSubmitsIt() throws Exception {
        // MainActivity's start looks up the current place and, since the address is known, submits
        // it. The test polls the server until it reports 13.0,77.6, then checks the stored road,
        // city and latitude.
        Places.at(13.0, 77.6, "Residency Road", "Richmond Town", "Bengaluru");
        TestSupport.located(12.99, 13.0, 77.6);
        Robolectric.buildActivity(MainActivity.class).setup();
        waitUntil("newlocation.php", 10000, () -> serverPlace().equals("13.0,77.6"));
        assertPrefs("RoadName", "Residency Road", "City", "Bengaluru", "latitude", "13.0");

        // A place without an address changes nothing: the last place found stays, here and on the server.
        TestSupport.located(13.0, 14.0, 77.6);
        Robolectric.buildActivity(MainActivity.class).setup();
        // A place with no address posts nothing, so there is no server change to wait for. Instead
        // this waits until GoogleApiClass.LATITUDE reads "14.0" and a myapp log starting with
        // "onPostExecute message :" exists, then checks that nothing moved.
        waitUntil("the lookup", 10000, () -> GoogleApiClass.LATITUDE.equals("14.0")
                && ShadowLog.getLogsForTag("myapp").stream().anyMatch(log -> log.msg.startsWith("onPostExecute message :\n")));
        assertEquals("13.0,77.6", serverPlace());
        assertPrefs("latitude", "13.0");

        // An address of one line is the road: it replaces the last one found.
        Places.at(15.0, 77.6, "Brigade Road", null, "Bengaluru");
        TestSupport.located(13.0, 15.0, 77.6);
        Robolectric.buildActivity(MainActivity.class).setup();
        // With a null area the address has one line, and the stored RoadName becomes that line.
        waitUntil("newlocation.php", 10000, () -> serverPlace().equals("15.0,77.6"));
        assertPrefs("RoadName", "Brigade Road");
    }

    @Test
    public void nativeGpsPostsTheFixWhenPlayServicesAreOutdated() throws Exception {
        TestSupport.located(11.11, 11.11, 76.96);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Set after setup, so only the marker item below sees this value. The item then both
        // updates the place (toast, server and prefs) and shows the dialog asking to update Play
        // services.
        HomeActivity.CheckPlayService = 2; // the phone's Play services need an update
        home.onOptionsItemSelected(new RoboMenuItem(R.id.action_marker));
        waitUntil("latlong.php", 10000, () -> "Location updated".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("11.11,76.96", serverPlace());
        assertPrefs("latitude", "11.11");
        assertEquals("Update Google Play Service to use this feature.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void noUpdateWithinTheIntervalRemindsToEnableGpsAndOpensTheMap() throws Exception {
        // An interval of 1800000 ms is 30 minutes and the last notice is dated 31 minutes back, so
        // the interval has passed by one minute.
        ExtraClass.storeStringPref("interval", "1800000", app, 0);
        long stale = System.currentTimeMillis() - 31 * 60 * 1000;
        ExtraClass.storeStringPref("lasttimenotify", String.valueOf(stale), app, 0);
        // startCommand(0, 1) starts the service with no flags and start id 1.
        Robolectric.buildService(XMPPService.class).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The reminder must appear within 15 s; lasttimenotify must then be rewritten to a time
        // later than the stale one.
        waitUntil("the reminder", 15000, () -> !shadowOf(manager).getAllNotifications().isEmpty());
        waitUntil("the reminder's time", 5000, () -> Long.parseLong(pref("lasttimenotify")) > stale);
        Notification reminder = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Enable GPS for Galmevex", shadowOf(reminder).getContentTitle().toString());
        assertTrue(Long.parseLong(pref("lasttimenotify")) > stale);

        // getSavedIntent gives the intent inside the reminder's PendingIntent; opening
        // MainActivity with it must start MapActivity.
        Intent open = shadowOf(reminder.contentIntent).getSavedIntent();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        assertStarted(MapActivity.class, main);
    }
}
