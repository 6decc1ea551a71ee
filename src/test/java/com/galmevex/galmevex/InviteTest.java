/*
 * Exercises, under Robolectric, the ways into the invite screen and what the screen does. It
 * covers the Friends tab buttons and share menu item of HomeActivity, the chooser that shares the
 * invite text, and a Facebook sign-in that reports, stores and notifies friends already on the
 * app. Before each test, loggedIn stores a login, binds the XMPP service and builds the
 * HomeActivity that the test starts from. clickOnFriendsTab clicks a tab button by its visible
 * text and hands back the intent HomeActivity started. The tests inspect that intent or feed it to
 * a freshly built InviteActivity.
 */
package com.galmevex.galmevex;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.facebook.login.LoginManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The invite screen: sharing the invite text and finding Facebook friends. */
@RunWith(RobolectricTestRunner.class)
public class InviteTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private HomeActivity home;

    /**
     * Runs before each test, so every test gets its own HomeActivity, built only after the login
     * is stored and the service bound.
     */
    @Before
    public void loggedIn() throws Exception {
        TestSupport.storeLogin(app, new JSONObject().put("id", "me1").put("jid", "me1").put("jpass", "secret")
                .put("name", "Me").put("mail", "me1@mail.example"), 51.5, -0.1);
        TestSupport.bindXmppService();
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    @Test
    public void friendsTabAndMenuOpenTheInviteScreenWhichSharesTheText() {
        // The plain invite button leaves invitetype unset, unlike the Facebook friends button,
        // which sets it to facebooklogin.
        Intent invite = clickOnFriendsTab(R.string.invite_friends);
        assertEquals(InviteActivity.class.getName(), invite.getComponent().getClassName());
        assertNull(invite.getStringExtra("invitetype"));
        // The share button starts the chooser itself instead of going through the invite screen.
        assertShares(clickOnFriendsTab(R.string.share_invite));
        home.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        assertEquals(InviteActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // Built from the plain invite button's intent, so this screen has no invitetype; clicking
        // its view labelled with the invite string must start the same chooser.
        InviteActivity screen = Robolectric.buildActivity(InviteActivity.class, invite).setup().get();
        TestSupport.click(screen.findViewById(android.R.id.content), app.getString(R.string.invite));
        assertShares(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void facebookFriendsAreStoredAndCounted() throws Exception {
        Intent intent = clickOnFriendsTab(R.string.facebook_friends);
        assertEquals("facebooklogin", intent.getStringExtra("invitetype"));
        InviteActivity screen = Robolectric.buildActivity(InviteActivity.class, intent).setup().get();
        // Before any sign-in the progress view shows and the status text is still empty.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.fbStatusProgress).getVisibility());

        signInAndWait(screen, new JSONArray().put(friend("fb11", "Bob")).put(friend("fb12", "Cy")));
        String appName = app.getString(R.string.app_name);
        assertEquals("2 Facebook friends are on " + appName + ".", text(screen, R.id.fbstatusText));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.fbAlreadyloginLinear).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.fbloginLayout).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.fbStatusProgress).getVisibility());
        // Each stored friend comes back as columns 0, 1 and 6 of its row, sorted so the order of
        // storing does not matter.
        assertEquals(Arrays.asList("fb11 Bob 13", "fb12 Cy 13"), connections());
        // Reads the notification posted under id 14 through the shadow of the notification
        // manager.
        assertEquals("New Friends on " + appName + ".", shadowOf(shadowOf((NotificationManager)
                app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(14)).getContentTitle());

        // Opened from the Friends tab's invite button, a user without friends on the app is told so.
        LoginManager.getInstance().logOut();
        // A new screen from the plain invite button, after the log out, so the sign-in below runs
        // again from the start.
        screen = Robolectric.buildActivity(InviteActivity.class, clickOnFriendsTab(R.string.invite_friends)).setup().get();
        signInAndWait(screen, new JSONArray());
        assertEquals("No Facebook friends are on " + appName + ".", text(screen, R.id.fbstatusText));
    }

    /** The Facebook user signing in (with these friends) presses the screen's Facebook button. */
    private void signInAndWait(Activity screen, JSONArray friends) throws Exception {
        // The hash of a random UUID gives a new Facebook id on each call; it can be negative,
        // giving an id like fb-42. The friends list sits under friends.data.
        JSONObject profile = new JSONObject().put("id", "fb" + UUID.randomUUID().hashCode()).put("name", "Me")
                .put("link", "https://facebook.example/me").put("gender", "female")
                .put("age_range", new JSONObject().put("min", 21)).put("is_verified", true)
                .put("friends", new JSONObject().put("data", friends));
        LoginManager.signInAs(UUID.randomUUID().toString(), profile);
        screen.findViewById(R.id.login_button).performClick();
        // The status text is filled in only after the sign-in has gone through, so this polls
        // until it is non-empty, with a limit of 5000 ms, instead of reading it at once.
        TestSupport.waitUntil("the friends' count", 5000, () -> text(screen, R.id.fbstatusText).length() > 0);
    }

    private static JSONObject friend(String id, String name) throws Exception {
        return new JSONObject().put("id", id).put("name", name);
    }

    /**
     * Reads back what the sign-in stored: getLastMapUserLimit gets its limit as the string "10",
     * and the cursor is closed before the database.
     */
    private List<String> connections() {
        MyDatabase db = new MyDatabase(app).open();
        Cursor c = db.getLastMapUserLimit("10");
        List<String> rows = new ArrayList<>();
        while (c.moveToNext()) rows.add(c.getString(0) + " " + c.getString(1) + " " + c.getString(6));
        c.close();
        db.close();
        Collections.sort(rows);
        return rows;
    }

    /**
     * getNextStartedActivity takes the intent off the shadow's queue, so each call returns the
     * next activity started since the last call, or null if none was.
     */
    private Intent clickOnFriendsTab(int text) {
        TestSupport.click(HomeActivity.PlaceholderFragment.GlobalRootViewConnection, app.getString(text));
        return shadowOf(home).getNextStartedActivity();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * A share is a chooser wrapping an ACTION_SEND whose EXTRA_TEXT equals the invitetext string.
     */
    private void assertShares(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(app.getString(R.string.invitetext), send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
