/*
 * Drives one signed-up user through following and unlinking another account from its profile, then
 * through being followed by it, against live sign-up and XMPP services. A Peer plays the other
 * account: it owns a pubsub node, reports its subscribers and reads or sends messages. The app's
 * side is checked through toasts, the local rows read by connectionOf, and the Friends tab.
 * chooseFollowOption taps the profile's follow button and picks an item of the dialog it opens.
 * The steps must run in this order, because unlinking undoes the follow made before it.
 */
package com.galmevex.galmevex;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Following a user (pubsub subscription, row _id 13, _id 12 to the user) and unlinking; being followed. */
@RunWith(RobolectricTestRunner.class)
public class FollowTest {

    @Test
    public void followAndUnlinkFromTheProfileAndBeingFollowed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        JSONObject me = TestSupport.signUp("Ann", "female", 48.85, 2.35);
        TestSupport.storeLogin(app, me, 48.85, 2.35);
        // try-with-resources closes Bob's Peer even when an assertion fails partway through.
        try (Peer bob = Peer.signUp("Bob", "male", 48.86, 2.36)) {
            // Bob's node exists before Ann's app connects, so the follow below has a node to
            // subscribe to.
            bob.createNode();
            TestSupport.startXmpp(app, me);
            ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, new Intent(app, ProfileActivity.class)
                    .putExtra("id", bob.id()).putExtra("name", "bob")).setup().get();
            // ProfileActivity.mBound is static; the dialog taps below wait until it turns true.
            TestSupport.waitUntil("the profile bound", 10000, () -> ProfileActivity.mBound);

            // Item 1 of the follow dialog follows. Four things confirm it: the toast, Bob's
            // subscriber list (Ann's id plus the @xmpp.example domain), the stored row, and the
            // message Bob receives.
            chooseFollowOption(profile, 1);
            TestSupport.waitUntil("Following now.", 15000, () -> "Following now.".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(Collections.singletonList(me.getString("id") + "@xmpp.example"), bob.subscribers());
            assertEquals("Started following bob.|13", connectionOf(bob.id()));
            JSONObject followed = Peer.json(bob.next("started following you", 15000));
            assertEquals("12", followed.getString("_id"));
            assertEquals(me.getString("id"), followed.getString("id"));

            // Item 2 unlinks: Bob's subscribers empty out, and connectionOf finds no row, so it
            // returns the empty string.
            chooseFollowOption(profile, 2);
            TestSupport.waitUntil("Unlinked.", 15000, () -> "Unlinked.".equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(bob.subscribers().isEmpty());
            assertEquals("", connectionOf(bob.id()));

            // Bob follows the app user: subscribed to the user's node, he tells the app; the Friends tab shows him.
            bob.follow(me.getString("id"));
            bob.send(me.getString("id"), bob.json("12", "bob started following you on Mapsphere.", System.currentTimeMillis() / 1000));
            String bobId = bob.id();
            TestSupport.waitUntil("Bob's alert", 15000, () -> {
                // Polled with a fresh database handle each round; column 3 of the newest
                // notification holds its text.
                Cursor alert = new MyDatabase(app).open().getLastNotificationLimit("1");
                return alert.moveToFirst() && "Bob followed you.".equals(alert.getString(3));
            });
            assertEquals("Bob followed you.|12", connectionOf(bobId));
            // Opening Home with notificationtype connection is expected to build the Friends tab;
            // its static root view is awaited before its texts are read.
            Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)
                    .putExtra("notificationtype", "connection")).setup().get();
            TestSupport.waitUntil("the Friends tab", 10000, () -> HomeActivity.PlaceholderFragment.GlobalRootViewConnection != null);
            assertTrue(TestSupport.texts(HomeActivity.PlaceholderFragment.GlobalRootViewConnection).contains("Bob followed you."));
        }
    }

    private static void chooseFollowOption(ProfileActivity profile, int which) {
        profile.findViewById(R.id.profileFollowBtn).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(which);
    }

    /** "post|_id" of the stored connection with that user, "" if none. */
    private static String connectionOf(String id) {
        // Scans up to 100 map-user rows and returns the first whose column 0 equals the id,
        // joining columns 3 and 6 with a bar. For example, Ann's follow of Bob gives Started
        // following bob.|13.
        Cursor c = new MyDatabase(RuntimeEnvironment.getApplication()).open().getLastMapUserLimit("100");
        while (c.moveToNext()) {
            if (c.getString(0).equals(id)) return c.getString(3) + "|" + c.getString(6);
        }
        return "";
    }
}
