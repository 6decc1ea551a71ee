/*
 * Covers Facebook log-in through MainActivity's login button for a user the server knows, a user
 * it does not know, and signing out. Each test makes a fresh Facebook id and registers the profile
 * the app reads with LoginManager.signInAs. It then waits on the "stat" preference or on the
 * screen finishing, and afterwards asks the server directly what it stored. setUp signs out of
 * Facebook and resets statics shared by the tests in the JVM. A new user must first pick a place
 * on MapActivity before fbsignup.php is called.
 */
package com.galmevex.galmevex;

import android.content.Intent;
import android.os.Looper;

import com.facebook.login.LoginManager;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.UUID;

import static com.galmevex.galmevex.TestSupport.assertPrefs;
import static com.galmevex.galmevex.TestSupport.assertStarted;
import static com.galmevex.galmevex.TestSupport.click;
import static com.galmevex.galmevex.TestSupport.pref;
import static com.galmevex.galmevex.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Facebook log-in (a known user) and sign-up (a new one picks a location first). */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

    @Before
    public void setUp() {
        // Signs out of any Facebook session an earlier test left, so each test starts signed out.
        LoginManager.getInstance().logOut();
        MainActivity.userStat = "";
        GoogleApiClass.LATITUDE = "";
        GoogleApiClass.LONGITUDE = "";
    }

    /** The Facebook user who signs in: the fields the app reads from the "me" request. */
    private static void facebookUser(String fbid, String name, String mail) throws Exception {
        JSONObject profile = new JSONObject().put("id", fbid).put("name", name)
                .put("link", "https://facebook.example/" + fbid).put("gender", "female")
                .put("age_range", new JSONObject().put("min", 21)).put("is_verified", true)
                .put("friends", new JSONObject().put("data", new JSONArray()));
        // With a null mail the profile has no email field, which is how the tests for unknown
        // users build it.
        if (mail != null) profile.put("email", mail);
        LoginManager.signInAs("token-" + fbid, profile);
    }

    @Test
    public void knownUserIsLoggedIn() throws Exception {
        // A fresh numeric id on each run, so the server does not know it yet.
        String fbid = String.valueOf(Math.abs(UUID.randomUUID().getMostSignificantBits()));
        String mail = TestSupport.newMail();
        // Signed up with Facebook earlier, on another phone.
        JSONObject known = new JSONObject(TestSupport.post("https://login.example/android/fbsignup.php",
                "id", fbid, "name", "Fay Lin", "mail", mail, "gender", "female", "lat", "35.68", "long", "139.69"));
        facebookUser(fbid, "Fay Lin", mail);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.login_button).performClick();
        // The "login" value in the "stat" preference shows that fblogin.php found the account.
        waitUntil("fblogin.php", 10000, () -> "login".equals(pref("stat")));
        // The restart intent is kept and used to build the screen again below.
        Intent restart = assertStarted(MainActivity.class, main);
        // The log-in screen closes, so coming back to it does not log in again.
        assertTrue(main.isFinishing());
        assertPrefs("id", fbid, "jid", known.getString("jid"), "jpass", known.getString("jpass"),
                "name", "Fay Lin", "latitude", "35.68");

        // The log-in screen started again goes straight home.
        MainActivity again = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertStarted(HomeActivity.class, again);
        // The server took the picture the app sent.
        JSONObject found = new JSONObject(TestSupport.post("http://mapservice.example/android/getuser.php", "mail", mail));
        // The server kept the picture link the app built from the Facebook id, at 90 by 90.
        assertEquals("https://graph.facebook.com/" + fbid + "/picture?width=90&height=90", found.getString("fbpic"));
    }

    /**
     * Even after the screen has been stopped and restarted, a second press of the login button
     * signs out and clears the stat and fbid preferences.
     */
    @Test
    public void logOutAfterLeavingTheScreenClearsTheSignIn() throws Exception {
        String fbid = String.valueOf(Math.abs(UUID.randomUUID().getMostSignificantBits()));
        facebookUser(fbid, "Hal Oru", null);
        ActivityController<MainActivity> login = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = login.get();
        // Puts the screen through a full stop and restart before the first press.
        login.pause().stop().restart().start().resume();

        main.findViewById(R.id.login_button).performClick();
        // An unknown id turns "stat" into "fbsignup" instead of "login".
        waitUntil("fblogin.php", 10000, () -> "fbsignup".equals(pref("stat")));
        main.findViewById(R.id.login_button).performClick();
        assertPrefs("stat", "", "fbid", "");
    }

    @Test
    public void newUserPicksALocationAndIsSignedUp() throws Exception {
        String fbid = String.valueOf(Math.abs(UUID.randomUUID().getMostSignificantBits()));
        facebookUser(fbid, "Gil Ode", null);

        ActivityController<MainActivity> login = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = login.get();
        main.findViewById(R.id.login_button).performClick();
        waitUntil("fblogin.php", 10000, () -> "fbsignup".equals(pref("stat")));
        // The map is opened with the reference "fblogin", which marks it as picking a place for
        // Facebook sign-up.
        Intent pick = assertStarted(MapActivity.class, main);
        assertEquals("fblogin", pick.getStringExtra("reference"));
        // Back without a place: the map opens again, nothing is signed up yet.
        login.pause().stop().restart().start().resume();
        assertEquals("fblogin", assertStarted(MapActivity.class, main).getStringExtra("reference"));

        login.pause().stop();
        // Opens the map screen with the same intent the log-in screen started.
        MapActivity map = Robolectric.buildActivity(MapActivity.class, pick).setup().get();
        GoogleMap[] shown = new GoogleMap[1];
        ((MapFragment) map.getFragmentManager().findFragmentById(R.id.gpsmap)).getMapAsync(m -> shown[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        // Moves the camera to the place to save; the idle calls let the map deliver itself and
        // then apply the move.
        shown[0].moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-33.87, 151.21), 14));
        shadowOf(Looper.getMainLooper()).idle();
        click(map.getWindow().getDecorView(), map.getString(R.string.save));
        assertTrue(map.isFinishing());
        // Saving stores the camera's latitude and closes the map screen.
        assertPrefs("latitude", "-33.87");

        // Back on the log-in screen with a place stored, fbsignup.php is called and the screen
        // finishes into HomeActivity.
        login.restart().start().resume();
        waitUntil("fbsignup.php", 10000, main::isFinishing);
        assertStarted(HomeActivity.class, main);
        assertPrefs("stat", "login", "id", fbid);
        // The server knows the new Facebook user now, with the picked place.
        JSONObject known = new JSONObject(TestSupport.post("https://login.example/android/fblogin.php", "id", fbid));
        // Four fields are joined so that a single assertion shows them all on failure.
        assertEquals("true Gil Ode -33.87 151.21", known.getString("exists") + " " + known.getString("name")
                + " " + known.getString("lat") + " " + known.getString("long"));
        assertPrefs("jid", known.getString("jid"), "jpass", known.getString("jpass"));
    }
}
