/*
 * Drives the profile screen and the people-in-map list against the server, with a freshly
 * signed-up user logged in at 12.97, 77.59 before each test. Profiles are built through the
 * profile helper, and their map is obtained through the map helper, which flushes the main looper
 * so the asynchronous map callback has run. The tests check the rendered text, the map markers and
 * line, the follow dialog's local close-group record, the own-profile, unknown-user and offline
 * cases, and the list's paging and row taps.
 */
package com.galmevex.galmevex;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static com.galmevex.galmevex.TestSupport.assertStarted;
import static com.galmevex.galmevex.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Profile (getprofile.php) and People in map (UserlistActivity). */
@RunWith(RobolectricTestRunner.class)
public class PeopleTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The logged-in user's sign-up reply, set anew by setUp; its id feeds the own-profile and
     * map-user requests.
     */
    private JSONObject me;

    @Before
    public void setUp() throws Exception {
        // Each test gets a new account at these coordinates, and storeLogin gets the same ones, so
        // every distance below is measured from here.
        me = TestSupport.signUp("Ravi Kul", "male", 12.97, 77.59);
        TestSupport.storeLogin(app, me, 12.97, 77.59);
        TestSupport.bindXmppService();
    }

    private ProfileActivity profile(String id, String name) {
        Intent intent = new Intent(app, ProfileActivity.class).putExtra("id", id).putExtra("name", name);
        // setup() runs create, start and resume, so the profile request has begun by the time the
        // activity is returned.
        return Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
    }

    private static GoogleMap map(ProfileActivity profile) {
        // The callback can only assign into a final holder, hence the one-slot array; idling the
        // main looper lets the callback run, and if it never does, null is returned.
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) profile.getFragmentManager().findFragmentById(R.id.profilemap)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    @Test
    public void profileShowsTheUserTheMapAndTheActions() throws Exception {
        // Pia sits 0.01 degree of latitude north of the user at the same longitude; 0.01 times
        // about 111.2 km per degree gives the 1.11 KM checked below.
        JSONObject pia = TestSupport.signUp("pia das", "female", 12.98, 77.59);
        String id = pia.getString("id");
        TestSupport.post("http://mapservice.example/android/personalize.php", "id", id, "interest", "Chess", "hide", "1");
        ProfileActivity profile = profile(id, "pia das");
        // Goes on only once the activity reports its profile loaded, within the 10000 ms given.
        waitUntil("getprofile.php", 10000, () -> profile.ISPROFILELOADED);
        View shown = profile.findViewById(R.id.profile);
        assertEquals(View.VISIBLE, shown.getVisibility());
        // The name comes back in title case although it was signed up as "pia das"; the interest
        // line shows what personalize.php stored, and the view count is 1 from this single visit.
        assertEquals("Pia Das\nChess\nGender : Female\nDistance : 1.11 KM\nProfile view : 1\n", TestSupport.texts(shown));

        profile.findViewById(R.id.profiledistance).performClick();
        GoogleMap map = map(profile);
        assertFalse(profile.getFragmentManager().findFragmentById(R.id.profilemap).isHidden());
        // Marker 0 is the viewed user, titled with the name passed in the intent and with the
        // distance as snippet; marker 1 is the logged-in user.
        Marker her = map.getMarkers().get(0);
        assertEquals("pia das (1.11 KM), You", her.getTitle() + " " + her.getSnippet() + ", " + map.getMarkers().get(1).getTitle());
        // The line runs from the user's stored place to hers, in that order.
        assertEquals(Arrays.asList(new LatLng(12.97, 77.59), new LatLng(12.98, 77.59)), map.getPolylines().get(0).getPoints());

        profile.findViewById(R.id.profileMessageBtn).performClick();
        assertEquals(id, assertStarted(ChatActivity.class, profile).getStringExtra("id"));
        profile.findViewById(R.id.profileFollowBtn).performClick();
        AlertDialog follow = ShadowAlertDialog.getLatestAlertDialog();
        // The follow dialog lists three choices; the first adds her to the close group, which is
        // recorded in the local database.
        assertEquals(3, shadowOf(follow).getItems().length);
        shadowOf(follow).clickOnItem(0);
        assertEquals("Added in closegroup.", ShadowToast.getTextOfLatestToast());
        MyDatabase db = new MyDatabase(app).open();
        assertEquals(1, db.isIncloseGroup(id));
        db.close();

        // The server counted the view (the user's own view does not count).
        JSONObject own = new JSONObject(TestSupport.post("http://app-server.example/android/getprofile.php", "id", id, "myid", id));
        assertEquals("1", own.getString("view"));
    }

    @Test
    public void ownProfileUnknownUserAndNoNetwork() throws Exception {
        ProfileActivity own = profile(me.getString("id"), "Ravi Kul");
        waitUntil("getprofile.php", 10000, () -> own.ISPROFILELOADED);
        // On one's own profile, neither follow nor message is offered.
        assertEquals(View.GONE, own.findViewById(R.id.profileFollowBtn).getVisibility());
        assertEquals(View.GONE, own.findViewById(R.id.profileMessageBtn).getVisibility());
        own.onOptionsItemSelected(new RoboMenuItem(R.id.action_open_map));
        GoogleMap map = map(own);
        // With no other person to show, the map holds the user's marker alone and draws no line.
        assertEquals(1, map.getMarkers().size());
        assertEquals("You", map.getMarkers().get(0).getTitle());
        assertTrue(map.getPolylines().isEmpty());

        ProfileActivity unknown = profile("no-such-user", "Nobody");
        // An id the server does not know sets the title to No Information and hides the progress
        // bar, while the loaded flag stays false.
        waitUntil("getprofile.php", 10000, () -> "No Information".contentEquals(unknown.getTitle()));
        assertEquals(View.GONE, unknown.findViewById(R.id.profileProgressBar).getVisibility());
        assertFalse(unknown.ISPROFILELOADED);

        TestSupport.offline(true);
        // The finally block turns the network back on, so a failed assertion cannot leave later
        // tests offline.
        try {
            ProfileActivity offline = profile(me.getString("id"), "Ravi Kul");
            waitUntil("the failure", 10000, () -> offline.getString(R.string.netfail).equals(ShadowToast.getTextOfLatestToast()));
            // Nothing loaded, so the map stays closed.
            offline.findViewById(R.id.profiledistance).performClick();
            assertTrue(offline.getFragmentManager().findFragmentById(R.id.profilemap).isHidden());
        } finally {
            TestSupport.offline(false);
        }
    }

    @Test
    public void peopleInMapListsTheStoredMapUsersAndTheNearbyOnes() throws Exception {
        // nanoTime makes the name unique, so withText finds this run's row and not one from an
        // earlier sign-up.
        String samName = "Sam " + System.nanoTime();
        JSONObject sam = TestSupport.signUp(samName, "male", 12.98, 77.59);
        // The Map tab stored the server's users; a followed user's location came by XMPP (_id 5).
        ExtraClass.storeStringPref("mapuser4", TestSupport.post("http://mapservice.example/android/friendsmap.php",
                "id", me.getString("id"), "v", "4"), app, 0);
        MyDatabase db = new MyDatabase(app).open();
        // Uma Vex is stored with the same last value as the location rows below and is listed; Wes
        // Yan, stored with a different one, must stay off the list.
        db.insertMapuser("u-near", "Uma Vex", "", "3 KM away", "12.99", "77.59", "", ExtraClass.timestamp(), "5");
        db.insertMapuser("u-found", "Wes Yan", "", "You may follow Wes Yan.", "0", "0", "", ExtraClass.timestamp(), "14");
        // Together with Uma Vex these make 20 stored rows, enough to fill the first page so the
        // More button appears.
        for (int i = 0; i < 19; i++) {
            db.insertMapuser("u-near" + i, "Near " + i, "", "5 KM away", "12.99", "77.59", "", ExtraClass.timestamp(), "5");
        }
        // A chat message in the store lets the test prove that paging never mixes messages into
        // the list.
        db.insertMessage("u-chat", "Chat Pal", "", "hello there", "", "1", "2");
        db.close();

        UserlistActivity list = Robolectric.buildActivity(UserlistActivity.class).setup().get();
        String shown = TestSupport.texts(list.findViewById(R.id.homeTable));
        assertTrue(shown.contains("Uma Vex\n"));
        assertTrue(shown.contains("3 KM away\n"));
        assertFalse(shown.contains("Wes Yan"));
        // A full page offers older ones: older map users, never the chat messages.
        TestSupport.click(list.findViewById(R.id.homeTable), list.getString(R.string.button_more));
        assertFalse(TestSupport.texts(list.findViewById(R.id.homeTable)).contains("hello there"));
        // Climbs three parents from the name's text view to the row that holds the postprofile
        // button.
        View samRow = (View) TestSupport.withText(list.findViewById(R.id.homeTable), samName).getParent().getParent().getParent();
        // Sam is 0.01 degree north of the user, so his row ends with the same 1.11 KM as Pia's.
        assertTrue(TestSupport.texts(samRow).endsWith("\n1.11 KM \n"));
        samRow.findViewById(R.id.postprofile).performClick();
        assertEquals(sam.getString("id"), assertStarted(ProfileActivity.class, list).getStringExtra("id"));

        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_share_galmevex));
        assertStarted(InviteActivity.class, list);
    }
}
