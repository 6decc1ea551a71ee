package com.galmevex.galmevex;

import android.app.AlertDialog;
import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app user as author: adding to the close group, a post published on the user's node
 * (to followers) and sent to close-group members, by privacy; a location update published.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PublishTest.GpsStatus.class)
public class PublishTest {

    /** GPS status listeners as an app targeting SDK 25 has them on the phone (Robolectric refuses them on SDK 31+). */
    @Implements(LocationManager.class)
    public static class GpsStatus extends ShadowLocationManager {
        @Implementation
        protected boolean addGpsStatusListener(android.location.GpsStatus.Listener listener) {
            return true;
        }
    }

    @Test
    public void postsAndLocationReachFollowersAndTheCloseGroup() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        JSONObject me = TestSupport.signUp("Ann", "female", 48.85, 2.35);
        TestSupport.storeLogin(app, me, 48.85, 2.35);
        try (Peer fay = Peer.signUp("Fay", "female", 48.8, 2.3); Peer gus = Peer.signUp("Gus", "male", 48.9, 2.4)) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            TestSupport.startXmpp(app, me);
            fay.follow(me.getString("id"));

            // Gus added to the close group from his profile.
            Robolectric.buildActivity(ProfileActivity.class, new Intent(app, ProfileActivity.class)
                    .putExtra("id", gus.id()).putExtra("name", "gus")).setup().get().findViewById(R.id.profileFollowBtn).performClick();
            TestSupport.waitUntil("the profile bound", 10000, () -> ProfileActivity.mBound);
            shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            assertEquals("Added in closegroup.", ShadowToast.getTextOfLatestToast());
            assertEquals(1, new MyDatabase(app).open().isIncloseGroup(gus.id()));
            JSONObject added = Peer.json(gus.next("Added you in closegroup.", 15000));
            assertEquals(me.getString("id"), added.getString("id"));

            // A post (privacy "follower"): Fay gets it on the node, Gus as a message, Home keeps it.
            String post = "Morning walk " + UUID.randomUUID();
            publish(app, post, true);
            JSONObject published = Peer.json(fay.next(post.substring(13), 15000));
            assertEquals(post, published.getString("post"));
            assertEquals("3", published.getString("_id"));
            assertEquals(me.getString("id"), published.getString("id"));
            assertEquals("3", Peer.json(gus.next(post.substring(13), 15000)).getString("_id"));
            Cursor home = new MyDatabase(app).open().getLastPostLimit("1");
            assertTrue(home.moveToFirst());
            assertEquals(post + "|3", home.getString(3) + "|" + home.getString(6));

            // Privacy "grouponly": a close-group post skips the node; "followers" chosen on the post overrides it.
            ExtraClass.storeStringPref("privacy", "grouponly", app, 0);
            String groupPost = "group" + UUID.randomUUID().toString().substring(0, 8);
            publish(app, groupPost, false);
            gus.next(groupPost, 15000);
            String followerPost = "follower" + UUID.randomUUID().toString().substring(0, 8);
            publish(app, followerPost, true);
            for (Message m; !(m = poll(fay)).toString().contains(followerPost); ) {
                assertFalse(m.toString().contains(groupPost));
            }

            // A place picked on the map and saved is published (_id 5) and sent to the close group.
            ExtraClass.storeStringPref("privacy", "follower", app, 0);
            MapActivity pick = Robolectric.buildActivity(MapActivity.class, new Intent(app, MapActivity.class)).setup().get();
            AtomicReference<GoogleMap> map = new AtomicReference<>();
            ((MapFragment) pick.getFragmentManager().findFragmentById(R.id.gpsmap)).getMapAsync(map::set);
            TestSupport.waitUntil("the map bound", 10000, () -> map.get() != null && MapActivity.mBound);
            map.get().moveCamera(CameraUpdateFactory.newLatLng(new LatLng(48.87, 2.33)));
            TestSupport.waitUntil("the camera moved", 10000, () -> "48.87".equals(MapActivity.LATITUDE));
            shadowOf(pick).clickMenuItem(R.id.action_done);
            JSONObject location = Peer.json(fay.next("48.87", 15000));
            assertEquals("5", location.getString("_id"));
            assertEquals("[\"48.87\",\"2.33\"]", location.getString("post"));
            assertEquals("5", Peer.json(gus.next("48.87", 15000)).getString("_id"));

            // The service's own GPS updates are published as well.
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(48.91);
            fix.setLongitude(2.31);
            fix.setTime(System.currentTimeMillis());
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("[\"48.91\",\"2.31\"]", Peer.json(fay.next("48.91", 15000)).getString("post"));
        }
    }

    /**
     * Writes a post in PostActivity and taps Post; where privacy is "grouponly" the screen offers
     * followers or the close group and the user picks one, elsewhere it offers no choice.
     */
    private static void publish(Application app, String text, boolean followers) {
        ActivityController<PostActivity> screen = Robolectric.buildActivity(PostActivity.class, new Intent(app, PostActivity.class)).setup();
        PostActivity write = screen.get();
        TestSupport.waitUntil("the post screen bound", 10000, () -> PostActivity.mBound);
        ((EditText) write.findViewById(R.id.postText)).setText(text);
        boolean offered = ExtraClass.getStringPref("privacy", app, 0).equals("grouponly");
        assertEquals(offered, write.findViewById(R.id.postAudience).isShown());
        if (offered) write.findViewById(followers ? R.id.postFollower : R.id.postCloseGroup).performClick();
        write.findViewById(R.id.postButton).performClick();
        assertTrue(write.isFinishing());
        screen.pause().stop().destroy();
    }

    private static Message poll(Peer peer) throws InterruptedException {
        Message message = peer.messages.poll(10, TimeUnit.SECONDS);
        assertNotNull(message);
        return message;
    }
}
