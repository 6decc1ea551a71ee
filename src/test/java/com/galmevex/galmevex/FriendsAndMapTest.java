/*
 * Checks HomeActivity's server-backed jobs under Robolectric: the Friends tab's search by mail,
 * the Map tab's markers and their dialog, and the Personalize dialog. Each test signs up a fresh
 * user, stores the login and builds Home through home(), which binds the XMPP service first. tab
 * and mapTab select a tab and drain the main looper, and map fetches the GoogleMap after the tab
 * was rebuilt. Results are read back from toasts, dialogs, stored preferences, markers keyed
 * through HomeActivity.mapMarkerHashTable, and the local map-user rows via mapUsers. Server calls
 * finish asynchronously, so every check that depends on one polls with waitUntil.
 */
package com.galmevex.galmevex;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.database.Cursor;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static com.galmevex.galmevex.TestSupport.assertPrefs;
import static com.galmevex.galmevex.TestSupport.assertStarted;
import static com.galmevex.galmevex.TestSupport.click;
import static com.galmevex.galmevex.TestSupport.pref;
import static com.galmevex.galmevex.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** HomeActivity's server jobs: Friends search, Map tab, Personalize. */
@RunWith(RobolectricTestRunner.class)
public class FriendsAndMapTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set anew in setUp for each test; the user's id and mail are read from it.
     */
    private JSONObject me;

    @Before
    public void setUp() throws Exception {
        // MAPREFRESH is static and lives on across tests in one JVM; emptying it gives each test
        // the same starting map state.
        HomeActivity.MAPREFRESH = "";
        me = TestSupport.signUp("Ira Sen", "female", 12.97, 77.59);
        TestSupport.storeLogin(app, me, 12.97, 77.59);
    }

    private static HomeActivity home() {
        // Binds the XMPP service before setup() runs the activity through create, start and
        // resume.
        TestSupport.bindXmppService();
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /** The map rows of the local DB: user id -> _id. */
    private Map<String, String> mapUsers() {
        // Rows with the same user id collapse to one entry, with the later row in the cursor
        // winning.
        Map<String, String> rows = new HashMap<>();
        MyDatabase db = new MyDatabase(app).open();
        Cursor c = db.getLastMapUserLimit("100");
        while (c.moveToNext()) rows.put(c.getString(0), c.getString(6));
        db.close();
        return rows;
    }

    /** The Map tab's current map, after the tab has been (re)built. */
    private static GoogleMap map(HomeActivity home) {
        // A one-element array holds the map, so the lambda can assign into it. The looper is
        // drained before, so pending tab work has rebuilt the MapView, and after, so a posted
        // getMapAsync callback has run. If the callback never ran, null is returned.
        GoogleMap[] map = new GoogleMap[1];
        shadowOf(Looper.getMainLooper()).idle();
        ((MapView) home.findViewById(R.id.homemap)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    /** The markers shown for users, by user id. */
    private static Map<String, Marker> markers(GoogleMap map) {
        Map<String, Marker> byUser = new HashMap<>();
        // Each marker is looked up by its id in HomeActivity.mapMarkerHashTable and keyed by the
        // user id found there, so every marker is expected to have an entry. Two markers of one
        // user leave only the last.
        for (Marker marker : map.getMarkers()) byUser.put(HomeActivity.mapMarkerHashTable.get(marker.getId()).toString(), marker);
        return byUser;
    }

    private static String shown(Marker marker) {
        // Joins title, snippet and icon hue with bars, the hue as a float such as 210.0.
        return marker.getTitle() + "|" + marker.getSnippet() + "|" + marker.getIcon().getHue();
    }

    /** The user taps a tab. */
    private static void tab(HomeActivity home, int index) {
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(index).select();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static GoogleMap mapTab(HomeActivity home) {
        // Tab index 3 is the Map tab; map then reads the GoogleMap that the tab builds.
        tab(home, 3);
        return map(home);
    }

    @Test
    public void friendsSearchByMail() throws Exception {
        JSONObject other = TestSupport.signUp("Jon Abe", "male", 13, 77);
        // nanoTime makes the id unique per run, so this sign-up never meets an existing account.
        String fbid = String.valueOf(System.nanoTime());
        String fbmail = TestSupport.newMail();
        // Kim Fox is registered only through fbsignup.php, so the second search shows that such
        // accounts are found by mail too.
        TestSupport.post("https://login.example/android/fbsignup.php", "id", fbid, "name", "Kim Fox", "mail", fbmail);
        tab(home(), 1);
        View friends = HomeActivity.PlaceholderFragment.GlobalRootViewConnection;
        EditText mail = friends.findViewById(R.id.inviteEdittext);
        View search = friends.findViewById(R.id.search_user_mail);

        mail.setText(other.getString("mail"));
        search.performClick();
        waitUntil("getuser.php", 10000, () -> TestSupport.texts(friends).contains("You may follow Jon Abe."));
        // A found user is stored as a map-user row with _id 14 under his id; Kim's row is keyed by
        // the id given to fbsignup.php.
        assertEquals("14", mapUsers().get(other.getString("id")));
        mail.setText(fbmail);
        search.performClick();
        waitUntil("getuser.php", 10000, () -> TestSupport.texts(friends).contains("You may follow Kim Fox."));
        assertEquals("14", mapUsers().get(fbid));

        // A malformed address, the user's own mail and a fresh unused address are each refused
        // with their own toast.
        String[][] refused = {{"jon@mail", "Enter valid email"}, {me.getString("mail"), "It's you."},
                {TestSupport.newMail(), "No result found."}};
        for (String[] r : refused) {
            mail.setText(r[0]);
            search.performClick();
            waitUntil(r[1], 10000, () -> r[1].equals(ShadowToast.getTextOfLatestToast()));
        }
        // Only Jon and Kim are stored: the refused searches add no rows.
        assertEquals(2, mapUsers().size());
    }

    @Test
    public void mapTabShowsTheUsersKeepsThemAndFallsBackOnThem() throws Exception {
        String lev = TestSupport.signUp("Lev Ray", "male", 12.98, 77.59).getString("id");
        String mia = TestSupport.signUp("Mia Roy", "female", 12.97, 77.60).getString("id");
        MyDatabase db = new MyDatabase(app).open();
        // Lev also gets a local row with no place (0,0), the kind of row that the check after the
        // refresh keeps off the map.
        db.insertMapuser(lev, "Lev Ray", "", "Lev Ray followed you.", "0", "0", "", ExtraClass.timestamp(), "12");
        db.close();
        HomeActivity home = home();
        GoogleMap map = mapTab(home);
        waitUntil("friendsmap.php", 10000, () -> "Map refreshed.".equals(ShadowToast.getTextOfLatestToast()));
        // A stored row without a place ("0","0") draws no marker.
        for (Marker marker : map.getMarkers()) assertTrue(marker.getTitle(), marker.getPosition().latitude != 0);
        Map<String, Marker> users = markers(map);
        // Own marker azure, male violet, others red, with the distance from the user.
        assertEquals("Ira Sen| (You)|210.0", shown(users.get(me.getString("id"))));
        // 0.01 degree of latitude is about 1.11 km, which gives Lev's distance. Mia's 0.01 degree
        // of longitude at latitude 12.97 scales by cos 12.97° ≈ 0.974, to about 1.08 km. The own
        // snippet starts with a space and carries no distance.
        assertEquals("Lev Ray|(1.11 KM)|270.0", shown(users.get(lev)));
        assertEquals("Mia Roy|(1.08 KM)|0.0", shown(users.get(mia)));
        // Home opens the user's own info window.
        assertTrue(users.get(me.getString("id")).isInfoWindowShown());
        // The fetched map is kept in the mapuser4 preference, which the next start draws from.
        assertTrue(pref("mapuser4").contains(lev));

        // Lev moves; the next start shows the stored map until it is refreshed (menu).
        TestSupport.post("https://mapshare.example/android/newlocation.php", "id", lev, "lat", "13.07", "long", "77.59");
        // A fresh Home draws from the stored map, so Lev stays at 12.98 until the menu refresh
        // fetches again.
        home = home();
        map = mapTab(home);
        assertEquals(12.98, markers(map).get(lev).getPosition().latitude, 1e-9);
        home.onOptionsItemSelected(new RoboMenuItem(R.id.action_refreshmap));
        GoogleMap refreshed = map(home);
        waitUntil("friendsmap.php", 10000, () -> markers(refreshed).containsKey(lev));
        // 0.1 degree of latitude is about 11.12 km, the snippet after the refresh.
        assertEquals("(11.12 KM)", markers(refreshed).get(lev).getSnippet());

        // Offline: the map button shows the problem and the stored users.
        TestSupport.offline(true);
        // Offline mode is switched back in finally, so a failed wait cannot leave later tests
        // without network.
        try {
            click(home.getWindow().getDecorView(), home.getString(R.string.refresh_map));
            waitUntil("the failure", 10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        } finally {
            TestSupport.offline(false);
        }
        // The failure dialog carries the problem string. The markers still come from the last
        // successful fetch, with Lev at 13.07.
        assertEquals(home.getString(R.string.problem), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(13.07, markers(map(home)).get(lev).getPosition().latitude, 1e-9);
    }

    @Test
    public void myLocationButtonBeforeAnyPlaceIsKnown() throws Exception {
        // Both the static place and the stored latitude and longitude preferences are emptied, so
        // Home knows no place at all.
        GoogleApiClass.LATITUDE = GoogleApiClass.LONGITUDE = "";
        ExtraClass.storeStringPref("latitude", "", app, 0);
        ExtraClass.storeStringPref("longitude", "", app, 0);
        GoogleMap map = mapTab(home());
        waitUntil("friendsmap.php", 10000, () -> "Map refreshed.".equals(ShadowToast.getTextOfLatestToast()));
        // No stored place to move to: the map's own my-location button does its usual work.
        map.performMyLocationButtonClick();
        // The button leaves the map intact: the own marker is still drawn.
        assertTrue(markers(map).containsKey(me.getString("id")));
    }

    @Test
    public void markerDialogCloseGroupOnlyMapAndMapButtons() throws Exception {
        String maleId = TestSupport.signUp("Ned Ode", "male", 12.98, 77.59).getString("id");
        HomeActivity home = home();
        GoogleMap map = mapTab(home);
        // Waits until the fetch has drawn Ned.
        waitUntil("friendsmap.php", 10000, () -> markers(map).containsKey(maleId));
        Marker ned = markers(map).get(maleId);
        // A marker tap, then an info-window tap, opens the user dialog with four items.
        map.performMarkerClick(ned);
        map.performInfoWindowClick(ned);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(4, shadowOf(dialog).getItems().length);
        // Item 0 opens a chat, item 1 the profile with Ned's id, and item 2 adds him to the close
        // group. Each pick closes the dialog, so every item needs a fresh info-window tap.
        shadowOf(dialog).clickOnItem(0);
        assertStarted(ChatActivity.class, home);
        map.performInfoWindowClick(ned);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(maleId, assertStarted(ProfileActivity.class, home).getStringExtra("id"));
        map.performInfoWindowClick(ned);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals("Added in closegroup.", ShadowToast.getTextOfLatestToast());
        // Joining the close group leaves Ned's map-user row with _id 15.
        assertEquals("15", mapUsers().get(maleId));
        // The own marker offers nothing.
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        Marker own = markers(map).get(me.getString("id"));
        map.performMarkerClick(own);
        map.performInfoWindowClick(own);
        assertTrue(last == ShadowAlertDialog.getLatestAlertDialog());

        // click finds the Map tab's buttons by their text anywhere in the window.
        View screen = home.getWindow().getDecorView();
        click(screen, home.getString(R.string.people_list));
        assertStarted(UserlistActivity.class, home);
        click(screen, home.getString(R.string.location_update));
        assertStarted(MapActivity.class, home);
        click(screen, home.getString(R.string.personalize));
        Dialog personalize = ShadowDialog.getLatestDialog();
        // closegroupMapOnly is switched on and the dialog cancelled; the refresh that follows
        // fetches the map under that setting.
        personalize.findViewById(R.id.closegroupMapOnly).performClick();
        personalize.cancel();
        home.onOptionsItemSelected(new RoboMenuItem(R.id.action_refreshmap));
        GoogleMap closeGroup = map(home);
        waitUntil("friendsmap.php", 10000, () -> markers(closeGroup).containsKey(maleId));
        // Only close-group members (Ned, from the server and from the local DB), not even the user.
        assertEquals(Collections.singleton(maleId), markers(closeGroup).keySet());
    }

    @Test
    public void personalizeSendsTheInterestAndStoresTheSettings() throws Exception {
        JSONObject other = TestSupport.signUp("Oli Poe", "male", 12.98, 77.59);
        HomeActivity home = home();
        home.onOptionsItemSelected(new RoboMenuItem(R.id.action_personalize));
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView interest = dialog.findViewById(R.id.autoCompleteTextView);
        // An empty interest and one of 51 x characters are both refused: the writestatus toast
        // shows and the dialog stays open. The toast is reset first, so an older toast cannot
        // satisfy the check.
        for (String bad : new String[]{"", new String(new char[51]).replace('\0', 'x')}) {
            interest.setText(bad);
            ShadowToast.reset();
            dialog.findViewById(R.id.save).performClick();
            assertEquals(home.getString(R.string.writestatus), ShadowToast.getTextOfLatestToast());
            assertTrue(dialog.isShowing());
        }
        // One click on each control stores these preferences before any save; closegroupMapOnly
        // also sets the static MainActivity.CLOSEGROUPMAP.
        int[] controls = {R.id.closegroup, R.id.thirty, R.id.getnotif, R.id.notifsound, R.id.closegroupMapOnly, R.id.checkBox};
        for (int id : controls) dialog.findViewById(id).performClick();
        assertPrefs("privacy", "grouponly", "interval", "1800000", "notification", "false", "vibrateSound", "false",
                "closegroupmap", "true");
        assertEquals("true", MainActivity.CLOSEGROUPMAP);

        interest.setText("Hiking");
        // A valid interest closes the dialog; the stored interest appears asynchronously, hence
        // the wait.
        dialog.findViewById(R.id.save).performClick();
        assertFalse(dialog.isShowing());
        waitUntil("personalize.php", 10000, () -> "Hiking".equals(pref("interest")));
        assertPrefs("HideMe", "0");
        // The server profile, fetched with the user as both id and myid, shows the new interest.
        JSONObject profile = new JSONObject(TestSupport.post("http://app-server.example/android/getprofile.php", "id", me.getString("id"), "myid", me.getString("id")));
        assertEquals("Hiking", profile.getString("interest"));
        // Hidden from the others' map.
        assertFalse(TestSupport.post("http://mapservice.example/android/friendsmap.php", "id", other.getString("id"), "v", "4")
                .contains("\"" + me.getString("id") + "\""));
    }
}
