package com.galmevex.galmevex;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.pubsub.PubSubManager;
import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The XMPP service's first run, room and stop; the forced update. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class XmppServiceTest {

    @Test
    public void a_storedVersionDecidesTheUpdateScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.storeLogin(app, TestSupport.signUp("Vera", "female", 12.9, 77.6), 12.9, 77.6);

        // An older stored version is replaced by the app's (manifest versionName 1.0): the user goes on to Home.
        ExtraClass.storeStringPref("versioncode", "0.5", app, 0);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("1.0", ExtraClass.getStringPref("versioncode", app, 0));
        TestSupport.startedActivity(app, HomeActivity.class, 1000);

        // A newer one stops the app at the update screen, whose button opens the store page.
        ExtraClass.storeStringPref("versioncode", "1.1", app, 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(main.findViewById(R.id.loginoptions));
        shadowOf(app).clearNextStartedActivities();
        TestSupport.withText(main.getWindow().getDecorView(), main.getString(R.string.update)).performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=com.galmevex.galmevex"), store.getData());
    }

    @Test
    public void b_firstRunRegistersLogsInCreatesNodeAndRoomAndStopsOnLogout() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        JSONObject user = TestSupport.signUp("Xena", "female", 12.9, 77.6);
        String me = user.getString("id");
        TestSupport.storeLogin(app, user, 12.9, 77.6);
        ServiceController<XMPPService> controller = Robolectric.buildService(XMPPService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, XMPPService.class),
                controller.get().onBind(null));

        // Home starts the service and binds it; the service's first run registers the account in-band,
        // logs in and creates the user's node.
        Robolectric.buildActivity(HomeActivity.class).setup();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(XMPPService.class.getName(), started.getComponent().getClassName());
        controller.withIntent(started).startCommand(0, 1);
        TestSupport.waitUntil("Home bound to the service", 5000, () -> HomeActivity.mBound);
        TestSupport.waitUntil("the in-band registration", 20000, () -> "done".equals(ExtraClass.getStringPref("auth", app, 0)));
        TestSupport.waitUntil("the login", 20000, () -> XMPPService.XMPPAsync.connection.isAuthenticated());
        TestSupport.waitUntil("the user's pubsub node", 20000, () -> "done".equals(ExtraClass.getStringPref("nodecreated", app, 0)));

        try (Peer peer = Peer.signUp("Yuri", "male", 12.95, 77.65)) {
            assertNotNull(new PubSubManager(peer.connection).getNode(me));
            Roster roster = Roster.getInstanceFor(peer.connection);
            roster.createEntry(me + "@xmpp.example", "Xena", null);
            TestSupport.waitUntil("the user's presence at the peer", 10000,
                    () -> roster.getPresence(me + "@xmpp.example").isAvailable());

            // methodMUC makes the user's room public and persistent and greets in it.
            HomeActivity.mService.methodMUC(me);
            MultiUserChatManager mucs = MultiUserChatManager.getInstanceFor(peer.connection);
            String room = me + "@conference.xmpp.example";
            TestSupport.waitUntil("the user's persistent room", 10000, () -> {
                try {
                    return mucs.getRoomInfo(room).isPersistent();
                } catch (Exception e) {
                    return false;
                }
            });
            MultiUserChat muc = mucs.getMultiUserChat(room);
            muc.join("Yuri");
            assertTrue(peer.next("This is a Smack XMPP message", 10000).getFrom().startsWith(room + "/" + me));

            // A message with _id 1 stores the new version and brings up the update screen.
            peer.send(me, peer.json("1", "2.5", System.currentTimeMillis() / 1000));
            TestSupport.waitUntil("the new versioncode", 10000, () -> "2.5".equals(ExtraClass.getStringPref("versioncode", app, 0)));
            Intent update = TestSupport.startedActivity(app, MainActivity.class, 5000);
            MainActivity main = Robolectric.buildActivity(MainActivity.class, update).setup().get();
            assertNotNull(TestSupport.withText(main.getWindow().getDecorView(), main.getString(R.string.update_text)));

            // Logged out: the next timer tick disconnects and stops the service.
            ExtraClass.storeStringPref("stat", "", app, 0);
            TestSupport.waitUntil("the service to stop", 15000, () -> shadowOf(controller.get()).isStoppedBySelf());
            TestSupport.waitUntil("the user offline at the peer", 5000,
                    () -> !roster.getPresence(me + "@xmpp.example").isAvailable());
        }
    }
}
