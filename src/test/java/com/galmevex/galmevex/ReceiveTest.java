/*
 * Plays a followed author through a second XMPP account while the app's service runs for the
 * logged-in user. The author's published post must show on Home above an older stored one, must be
 * stored, and draws a reply; tapping applause sends him a preview. His messages and published
 * location fill the Alerts tab in time order and raise notifications. A repeated service start
 * still stores each chat message once, queued messages go out separately, and a move is stored
 * even when the user's own latitude is blank.
 */
package com.galmevex.galmevex;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app user as reader of a followed author: the author's post (URL-encoded on his node)
 * added on top of Home and stored, applause both ways, his location and the Alerts tab.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiveTest {

    @Test
    public void followedAuthorsPostsApplauseAndAlerts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Registers the notification sound with a 500 ms duration so the shadow media player
        // accepts it; the shadow player rejects a source that was never registered.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.notification),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        JSONObject me = TestSupport.signUp("Ann", "female", 48.85, 2.35);
        TestSupport.storeLogin(app, me, 48.85, 2.35);
        String myId = me.getString("id");
        try (Peer al = Peer.signUp("Al", "male", 48.95, 2.35)) {
            al.createNode();
            XMPPService service = TestSupport.startXmpp(app, me);
            service.methodPubSub(al.id(), "al", "");
            al.next("started following you", 15000);
            // Subscribing to Al's node leaves exactly the user's JID among his subscribers.
            assertEquals(Arrays.asList(myId + "@xmpp.example"), al.subscribers());

            // Home shows a stored post; Al's new post arrives on his node and goes on top.
            long now = System.currentTimeMillis() / 1000;
            new MyDatabase(app).open().insertPost(al.id(), "Al", "", "An older post", "", String.valueOf(now - 3600), "3");
            Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)).setup();
            TestSupport.waitUntil("Home bound", 10000, () -> HomeActivity.mBound);
            TableLayout posts = HomeActivity.PlaceholderFragment.GlobalRootViewPosts.findViewById(R.id.homeTable);
            String text = "Fresh post " + UUID.randomUUID();
            al.publish(al.json("3", text, now));
            // Two rows means the new post was added, and the order checks below put it on top.
            TestSupport.waitUntil("the post on Home", 15000, () -> posts.getChildCount() == 2);
            assertTrue(TestSupport.texts(posts.getChildAt(0)).contains(text));
            assertTrue(TestSupport.texts(posts.getChildAt(1)).contains("An older post"));
            // The text begins with "Fresh post ", 11 characters, so substring(11, 25) is 14
            // characters of the random id, unique to this post; Al's reply to it carries _id 4.
            assertEquals("4", Peer.json(al.next(text.substring(11, 25), 15000)).getString("_id"));
            String stored = al.id() + "|" + text + "|3";
            TestSupport.waitUntil("the post stored", 15000, () -> {
                Cursor last = new MyDatabase(app).open().getLastPostLimit("1");
                // Columns 0, 3 and 6 of the newest post hold the author, the text and the type.
                return last.moveToFirst() && stored.equals(last.getString(0) + "|" + last.getString(3) + "|" + last.getString(6));
            });

            // The post's applause icon tells Al (_id 7, the post's start).
            applauseIcon(posts.getChildAt(0)).performClick();
            assertEquals("Sending applause ...", ShadowToast.getTextOfLatestToast());
            JSONObject applause = Peer.json(al.next(text.substring(11, 25), 15000));
            assertEquals("7", applause.getString("_id"));
            // The preview is the first 25 characters of the post followed by three dots.
            assertEquals(text.substring(0, 25) + "...", applause.getString("post"));

            // Al's messages and his location (on his node) make Alerts rows, shown newest first.
            al.send(myId, al.json("7", "My first post", now - 20));
            al.send(myId, al.json("4", "My first post", now - 30));
            al.send(myId, al.json("12", "al started following you on Mapsphere.", now - 40));
            al.publish(al.json("5", "[\"48.95\",\"2.35\"]", now - 10));
            // Three messages and one location make four alerts once all are stored.
            TestSupport.waitUntil("four alerts", 15000, () -> new MyDatabase(app).open().getLastNotificationLimit("10").getCount() == 4);
            List<String> titles = new ArrayList<>();
            for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
                titles.add(n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getString(Notification.EXTRA_TEXT));
            }
            assertTrue(titles.toString(), titles.contains("Galmevex applause: Al applaused you for the post \"My first post\"."));
            assertFalse("only the close group's moves notify", titles.toString().contains("KM away"));

            // The notificationtype extra opens the Alerts tab.
            Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class).putExtra("notificationtype", "notification")).setup();
            List<String> rows = TestSupport.rowTexts(HomeActivity.PlaceholderFragment.GlobalRootViewNotification);
            // Al is 0.1 degree of latitude north of the user at the same longitude, which gives
            // the 11.12 KM of the first row.
            assertEquals(Arrays.asList("11.12 KM away", "Applaused you for the post \"My first post\".",
                    "Received your post \"My first post\".", "Al followed you."), rows);

            // A start of the running service adds no second handler: each chat message is stored once, and
            // the receipt goes back to its sender (the service handles the two on its own threads, in either order).
            service.onStartCommand(null, 0, 2);
            al.send(myId, al.json("2", "Hello there", now));
            al.send(myId, al.json("2", "Are you there", now));
            String receipts = al.next(" there", 15000).getBody() + al.next(" there", 15000).getBody();
            assertTrue(receipts, receipts.contains("\"Hello there...\"") && receipts.contains("\"Are you there...\"")
                    && receipts.split("\"_id\":\"6\"", -1).length == 3);
            // Exactly two stored messages shows that no second handler stored copies.
            assertEquals(2, new MyDatabase(app).open().getIndividualSMS("10", al.id()).getCount());

            // Two messages queued together go out each with its own text.
            service.methodForMessage("First line", al.id(), "2");
            service.methodForMessage("Second line", al.id(), "2");
            al.next("First line", 15000);
            al.next("Second line", 15000);

            // Al's move reaches a user whose own place is not known yet: it is still stored.
            ExtraClass.storeStringPref("latitude", "", app, 0);
            al.publish(al.json("5", "[\"49.05\",\"2.35\"]", now + 100));
            TestSupport.waitUntil("Al's new place", 15000, () -> {
                Cursor place = new MyDatabase(app).open().getLastMapUserLimit("1");
                return place.moveToFirst() && "49.05".equals(place.getString(7));
            });
        }
    }

    /**
     * A depth-first search for the first ImageView whose drawable was made from R.mipmap.applause,
     * visiting children in order; views that are not view groups skip the loop, and null means
     * none was found.
     */
    private static View applauseIcon(View view) {
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null
                && shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId() == R.mipmap.applause) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = applauseIcon(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
