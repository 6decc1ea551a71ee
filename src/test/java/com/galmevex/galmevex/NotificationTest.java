/*
 * Checks, in method-name order, how MainActivity routes a notificationtype extra and how incoming
 * XMPP messages turn into notifications. login signs up one user for the whole class and stores
 * its login before each test. a_ binds an XMPPService instance and opens MainActivity with the
 * map, userlist and connection types. b_ starts XMPP for the user and has a second user, played by
 * Peer, send chat and post messages. Notifications are read from the notification manager's
 * shadow, and latest picks out the one the last message added.
 */
package com.galmevex.galmevex;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Notifications of incoming messages and where tapping them leads. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NotificationTest {

    /** The app's user: one per class, as XMPPService.XMPPAsync keeps the first one's login. */
    private static JSONObject user;

    /**
     * Robolectric gives each test a fresh application, so the login is stored on every call, while
     * the signup, kept in the static field, happens only on the first call.
     */
    private static Application login() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (user == null) user = TestSupport.signUp("Xena", "female", 12.9, 77.6);
        TestSupport.storeLogin(app, user, 12.9, 77.6);
        // Loads the service's login now: a presence timer left by an earlier test could load it from cleared prefs.
        assertEquals(user.getString("id"), XMPPService.XMPPAsync.jid);
        return app;
    }

    /**
     * Builds MainActivity as a notification tap would, with the type as the notificationtype
     * extra; what it starts is read from the application afterwards.
     */
    private static Intent open(Application app, String type) {
        Intent tap = new Intent(app, MainActivity.class).putExtra("notificationtype", type);
        Robolectric.buildActivity(MainActivity.class, tap).setup();
        return tap;
    }

    /**
     * Builds HomeActivity from the intent MainActivity started and returns the ViewPager's current
     * page, which is the tab the extras chose.
     */
    private static int tabOf(Application app, Intent home) {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        return ((ViewPager) activity.findViewById(R.id.container)).getCurrentItem();
    }

    @Test
    public void a_notificationTypeLeadsToMapUserListOrFriendsTab() throws Exception {
        Application app = login();
        XMPPService service = Robolectric.buildService(XMPPService.class).create().get();
        // Registers the service's binder for its component, so a bindService call for XMPPService
        // in the app connects to this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, XMPPService.class), service.onBind(null));
        open(app, "map");
        TestSupport.startedActivity(app, MapActivity.class, 1000);
        open(app, "userlist");
        TestSupport.startedActivity(app, UserlistActivity.class, 1000);
        open(app, "connection");
        // The connection type opens HomeActivity on tab 1.
        assertEquals(1, tabOf(app, TestSupport.startedActivity(app, HomeActivity.class, 1000)));
    }

    @Test
    public void b_messagesNotifyUnlessTurnedOffAndTapsOpenChatOrAlerts() throws Exception {
        Application app = login();
        TestSupport.startXmpp(app, user);
        // Marks the app as paused before any message arrives.
        ExtraClass.APP_STATE = "paused";
        String me = user.getString("id");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        try (Peer peer = Peer.signUp("Pia", "female", 12.95, 77.65)) {
            // The time field is in seconds and is sent as a string.
            long now = System.currentTimeMillis() / 1000;
            String peerId = peer.id();

            // A chat message: the sender and text, with sound and vibration; the tap opens the chat.
            peer.send(me, peer.json("2", "Are you there?", now));
            TestSupport.waitUntil("the message's notification", 10000, () -> shadowOf(manager).size() == 1);
            Notification message = shadowOf(manager).getAllNotifications().get(0);
            assertEquals("Pia", shadowOf(message).getContentTitle().toString());
            assertEquals("Are you there?", shadowOf(message).getContentText().toString());
            // With sound and notifications on, both the default sound and vibration are set.
            assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, message.defaults);
            // Sending the PendingIntent starts MainActivity with type inbox, and building
            // MainActivity from that intent starts ChatActivity for the sender.
            message.contentIntent.send();
            Intent tap = TestSupport.startedActivity(app, MainActivity.class, 1000);
            assertEquals("inbox", tap.getStringExtra("notificationtype"));
            Robolectric.buildActivity(MainActivity.class, tap).setup();
            Intent chat = TestSupport.startedActivity(app, ChatActivity.class, 1000);
            assertEquals(peerId, chat.getStringExtra("id"));
            assertEquals("Pia", chat.getStringExtra("name"));

            // "Received your post" (_id 4) leads to the Alerts tab.
            peer.send(me, peer.json("4", "My post", now));
            // Waits for a second notification; latest skips the chat one, which is still shown.
            TestSupport.waitUntil("the post's notification", 10000, () -> shadowOf(manager).size() == 2);
            Notification received = latest(manager, message);
            assertEquals("Pia received your post \"My post\".", shadowOf(received).getContentText().toString());
            received.contentIntent.send();
            tap = TestSupport.startedActivity(app, MainActivity.class, 1000);
            Robolectric.buildActivity(MainActivity.class, tap).setup();
            // The post's tap goes through MainActivity to HomeActivity on tab 2.
            assertEquals(2, tabOf(app, TestSupport.startedActivity(app, HomeActivity.class, 1000)));

            // Sound off: notified without sound (more than 2 s after the last one).
            ExtraClass.storeStringPref("vibrateSound", "false", app, 0);
            Thread.sleep(2100);
            peer.send(me, peer.json("2", "Quietly", now));
            TestSupport.waitUntil("the quiet notification", 10000, () -> shadowOf(manager).size() == 3);
            // A defaults value of 0 means neither sound nor vibration.
            assertEquals(0, latest(manager, message, received).defaults);

            // Notifications off: the message is stored and answered, but nothing is shown.
            ExtraClass.storeStringPref("notification", "false", app, 0);
            peer.send(me, peer.json("2", "Unseen", now));
            // Waits up to 10 s for a message containing "Unseen" to reach the peer, which is the
            // answer to the unseen message.
            peer.next("Unseen", 10000);
            // The count must reach 3, the three messages sent with _id "2", within 5 s; the
            // database is opened and closed on each poll.
            TestSupport.waitUntil("the unseen message stored", 5000, () -> {
                MyDatabase db = new MyDatabase(app);
                db.open();
                int n = db.getIndividualSMS("10", peerId).getCount();
                db.close();
                return n == 3;
            });
            // Still three: the last message added no notification.
            assertEquals(3, shadowOf(manager).size());
        }
    }

    /** The one notification that is not among those already seen. */
    private static Notification latest(NotificationManager manager, Notification... seen) {
        // Compares by identity, not equals, and returns the first notification not in seen, in the
        // shadow's order; throws if every one was seen.
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            boolean old = false;
            for (Notification s : seen) old |= s == n;
            if (!old) return n;
        }
        throw new AssertionError("no new notification");
    }
}
