/*
 * Checks MessageActivity, the inbox, against messages stored in the local database and one sent
 * live through XMPP by a Peer. The first test stores three messages from two people and expects
 * one row per person, newest first. It also expects a tap that opens ChatActivity, and a reload
 * that puts a new message on top without a notification. The second test counts the process's open
 * files for the app's database through openDatabaseFiles, before and after repeated pause and
 * resume, to show that each reload closes what it opened.
 */
package com.galmevex.galmevex;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TableLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The inbox: the latest message of each person, opening the chat, reloading on a new message. */
@RunWith(RobolectricTestRunner.class)
public class InboxTest {

    @Test
    public void latestMessagePerPersonOpensChatAndReloadsOnNewMessage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        JSONObject user = TestSupport.signUp("Xena", "female", 12.9, 77.6);
        TestSupport.storeLogin(app, user, 12.9, 77.6);
        TestSupport.allowSound(app);
        TestSupport.startXmpp(app, user);
        try (Peer peer = Peer.signUp("Pia", "female", 12.95, 77.65)) {
            long now = System.currentTimeMillis() / 1000;
            MyDatabase db = new MyDatabase(app);
            db.open();
            // Pia's later message, at now-100, is the one that represents her, and it ranks above
            // Quinn's at now-200.
            db.insertMessage(peer.id(), "Pia", "", "first from Pia", "", String.valueOf(now - 300), "1");
            db.insertMessage("9002", "Quinn", "", "only from Quinn", "", String.valueOf(now - 200), "1");
            db.insertMessage(peer.id(), "Pia", "", "reply to Pia", "", String.valueOf(now - 100), "0");
            db.close();

            MessageActivity inbox = Robolectric.buildActivity(MessageActivity.class).setup().get();
            TableLayout rows = (TableLayout) inbox.findViewById(R.id.homeTable);
            assertEquals(2, rows.getChildCount());
            assertNotNull(TestSupport.withText(rows.getChildAt(0), "reply to Pia"));
            assertNotNull(TestSupport.withText(rows.getChildAt(1), "only from Quinn"));
            assertNull(TestSupport.withText(rows, "first from Pia"));

            // A tap (touch down, then click) opens the chat with that person.
            View pia = rows.getChildAt(0);
            // Touch-down precedes the click, as in a real tap.
            pia.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            pia.performClick();
            // Waits up to a second for ChatActivity to be started, with the person's id and name
            // as extras.
            Intent chat = TestSupport.startedActivity(app, ChatActivity.class, 1000);
            assertEquals(peer.id(), chat.getStringExtra("id"));
            assertEquals("Pia", chat.getStringExtra("name"));

            // A new message while the inbox shows: stored, the list reloads with it on top, no notification.
            peer.send(user.getString("id"), peer.json("2", "news from Pia", now));
            TestSupport.waitUntil("the reloaded inbox", 10000,
                    () -> TestSupport.withText(rows, "news from Pia") != null);
            // Still two rows: Pia's row now shows her new message, and no third row appears.
            assertEquals(2, rows.getChildCount());
            assertNotNull(TestSupport.withText(rows.getChildAt(0), "news from Pia"));
            NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // Nothing was posted to the NotificationManager while the inbox was showing.
            assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        }
    }

    /** Each resume reloads the list; the database it opened for that is closed again. */
    @Test
    public void reloadsLeaveNoDatabaseOpen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.storeLogin(app, TestSupport.signUp("Yara", "female", 12.9, 77.6), 12.9, 77.6);
        TestSupport.bindXmppService();
        MyDatabase db = new MyDatabase(app);
        db.open();
        db.insertMessage("9003", "Rin", "", "hello Yara", "", ExtraClass.timestamp(), "1");
        db.close();

        ActivityController<MessageActivity> inbox = Robolectric.buildActivity(MessageActivity.class).setup();
        // The baseline is taken after setup's first load, so only the extra reloads are measured.
        int open = openDatabaseFiles();
        for (int i = 0; i < 3; i++) inbox.pause().resume();
        assertNotNull(TestSupport.withText(inbox.get().findViewById(R.id.homeTable), "hello Yara"));
        // An unchanged count shows that no reload left its database open.
        assertEquals(open, openDatabaseFiles());
    }

    /** The process's open files that belong to the app's database. */
    private static int openDatabaseFiles() throws IOException {
        int n = 0;
        // On Linux, /proc/self/fd lists the process's open descriptors as symbolic links to what
        // they refer to; try-with-resources closes the listing.
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path fd : fds) {
                try {
                    // Any target whose path contains the database name is counted, so side files
                    // named after it count as well.
                    if (Files.readSymbolicLink(fd).toString().contains(MyDatabase.DATABASE_NAME)) n++;
                } catch (IOException closedMeanwhile) {
                    // an fd of the listing itself, or one closed since
                }
            }
        }
        return n;
    }
}
