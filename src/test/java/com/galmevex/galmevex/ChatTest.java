/*
 * Exercises the chat screen in two tests that run in name order and share one signed-up user. The
 * first fills the local database and checks paging through earlier messages and the refusal of
 * blank or overlong text, with a service bound directly. The second starts the XMPP connection
 * through TestSupport.startXmpp and talks with a second account, the Peer. It checks the typing
 * notice both ways, sending, receipts, incoming messages and the last-activity text in the bar.
 * The bar's texts are recorded through a TextWatcher so that short-lived states are not missed.
 */
package com.galmevex.galmevex;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The chat screen with a peer. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest {

    /** The app's user: one per class, as XMPPService.XMPPAsync keeps the first one's login. */
    private static JSONObject user;

    /**
     * Stores the shared user's login in preferences before any screen or service reads it, and
     * allows sound for the notifications that incoming messages may play.
     */
    private static Application login() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Signs up only on the first call, so both tests use the same account.
        if (user == null) user = TestSupport.signUp("Xena", "female", 12.9, 77.6);
        TestSupport.storeLogin(app, user, 12.9, 77.6);
        // Loads the service's login now: a presence timer left by an earlier test could load it from cleared prefs.
        assertEquals(user.getString("id"), XMPPService.XMPPAsync.jid);
        TestSupport.allowSound(app);
        return app;
    }

    /**
     * Builds and runs ChatActivity through setup with the peer's id and name as extras and an
     * empty picture.
     */
    private static ActivityController<ChatActivity> chat(Application app, String id, String name) {
        Intent intent = new Intent(app, ChatActivity.class).putExtra("id", id).putExtra("name", name).putExtra("pic", "");
        return Robolectric.buildActivity(ChatActivity.class, intent).setup();
    }

    /**
     * Counts the rows that getIndividualSMS returns for this peer with "1000" as its first
     * argument. The cursor is closed before the database.
     */
    private static int storedMessages(Application app, String id) {
        MyDatabase db = new MyDatabase(app);
        db.open();
        Cursor c = db.getIndividualSMS("1000", id);
        int n = c.getCount();
        c.close();
        db.close();
        return n;
    }

    /**
     * With 35 stored messages the screen first shows 31 rows: the newest 30, m5 to m34, plus the
     * "more" row. Pressing it adds the five older messages, so m0 to m4 appear.
     */
    @Test
    public void a_olderMessagesOnMoreBlankAndOverlongTextNotSent() throws Exception {
        Application app = login();
        XMPPService service = Robolectric.buildService(XMPPService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, XMPPService.class), service.onBind(null));
        MyDatabase db = new MyDatabase(app);
        db.open();
        // Timestamps rise by one so the order of the messages is fixed, and the last argument
        // alternates between "0" and "1".
        for (int i = 0; i < 35; i++) {
            db.insertMessage("9001", "pia", "", "m" + i, "", String.valueOf(1700000000 + i), i % 2 == 0 ? "0" : "1");
        }
        db.close();

        ChatActivity chat = chat(app, "9001", "Pia").get();
        LinearLayout shown = chat.nestedScrollLayout;
        assertEquals(31, shown.getChildCount());
        assertNotNull(TestSupport.withText(shown, "m34"));
        assertNull(TestSupport.withText(shown, "m4"));
        // Opened at the newest message: the screen's thread scrolls the list to its bottom.
        TestSupport.waitUntil("the scroll to the newest message", 3000, () -> chat.chatScroll.getScrollY() > 0
                && chat.chatScroll.getScrollY() == shown.getHeight() - chat.chatScroll.getHeight());
        TestSupport.withText(shown, chat.getString(R.string.button_more)).performClick();
        assertNotNull(TestSupport.withText(shown, "m0"));
        assertNotNull(TestSupport.withText(shown, "m4"));

        // Kept so the test can show that neither refused send adds a row.
        int rows = shown.getChildCount();
        chat.typeEditText.setText(" \n \n\n ");
        TestSupport.withText(chat.getWindow().getDecorView(), chat.getString(R.string.send)).performClick();
        StringBuilder longText = new StringBuilder();
        // The loop runs 2001 times, one character over the 2000 limit.
        for (int i = 0; i <= 2000; i++) longText.append('a');
        chat.typeEditText.setText(longText);
        TestSupport.withText(chat.getWindow().getDecorView(), chat.getString(R.string.send)).performClick();
        assertEquals("Message's maximum length 2000", ShadowToast.getTextOfLatestToast());
        assertEquals(rows, shown.getChildCount());
        // Neither refused text reaches the database: the count stays at the 35 seeded rows.
        assertEquals(35, storedMessages(app, "9001"));
    }

    @Test
    public void b_sendReceiveReceiptTypingPresenceAndLastActivity() throws Exception {
        Application app = login();
        TestSupport.startXmpp(app, user);
        String me = user.getString("id");
        // try-with-resources closes the peer's account connection even when an assertion fails.
        try (Peer peer = Peer.signUp("Pia", "female", 12.95, 77.65)) {
            // The peer is online as the app sets it: available with the time as status.
            peer.connection.sendStanza(new Presence(Presence.Type.available, ExtraClass.timestamp(), 1, Presence.Mode.available));
            ActivityController<ChatActivity> controller = chat(app, peer.id(), "Pia");
            ChatActivity chat = controller.get();
            TextView bar = (TextView) chat.findViewById(R.id.lastseen);
            List<String> barTexts = new ArrayList<>();
            // Records each text the bar takes, so a state that is soon replaced is still seen by
            // the waits below.
            bar.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                public void onTextChanged(CharSequence s, int start, int before, int count) { }
                public void afterTextChanged(Editable s) {
                    barTexts.add(s.toString());
                }
            });
            // The first presence may take a while to arrive, hence the longer limit.
            TestSupport.waitUntil("the peer online in the bar", 20000, () -> barTexts.contains("Online"));

            // The peer types (a message without body): "Typing..." for two seconds.
            peer.connection.sendStanza(new Message(me + "@xmpp.example", Message.Type.chat));
            TestSupport.waitUntil("Typing...", 5000, () -> "Typing...".contentEquals(bar.getText()));
            TestSupport.waitUntil("Online again", 5000, () -> "Online".contentEquals(bar.getText()));

            // Typing here tells the peer so; sending shows, stores and sends the text as _id 2.
            chat.typeEditText.setText("Hello Pia");
            Message toPeer;
            // Skips the peer's messages until one without a body comes from the user, which is the
            // typing notice. The test fails if five seconds pass with nothing received.
            do {
                toPeer = peer.messages.poll(5, TimeUnit.SECONDS);
                assertNotNull("no typing message reached the peer", toPeer);
            } while (toPeer.getBody() != null || !toPeer.getFrom().startsWith(me + "@"));
            // Sending clears the field, adds the bubble and stores exactly one row for this peer.
            TestSupport.withText(chat.getWindow().getDecorView(), chat.getString(R.string.send)).performClick();
            assertEquals("", chat.typeEditText.getText().toString());
            assertNotNull(TestSupport.withText(chat.nestedScrollLayout, "Hello Pia"));
            assertEquals(1, storedMessages(app, peer.id()));
            JSONObject sent = new JSONObject(peer.next("Hello Pia", 10000).getBody());
            assertEquals("2", sent.getString("_id"));
            assertEquals(me, sent.getString("id"));

            // The peer's receipt (_id 6) shows under the messages.
            peer.send(me, peer.json("6", "Hello Pia...", System.currentTimeMillis() / 1000));
            TestSupport.waitUntil("the delivery note", 10000,
                    () -> TestSupport.withText(chat.nestedScrollLayout, "Your message delivered.") != null);

            // A message from the peer is shown, stored as received, and answered with a receipt; a body
            // that is not the app's JSON is passed over.
            peer.send(me, new JSONObject().put("post", "not the app's"));
            peer.send(me, peer.json("2", "Hi Xena", System.currentTimeMillis() / 1000));
            TestSupport.waitUntil("the peer's message", 10000,
                    () -> TestSupport.withText(chat.nestedScrollLayout, "Hi Xena") != null);
            // Two rows, the sent text and the reply; the message that is not the app's JSON is not
            // stored.
            assertEquals(2, storedMessages(app, peer.id()));
            assertNull(TestSupport.withText(chat.nestedScrollLayout, "not the app's"));
            JSONObject receipt = new JSONObject(peer.next("Hi Xena", 10000).getBody());
            assertEquals("6", receipt.getString("_id"));
            assertEquals(me, receipt.getString("id"));

            // Back on the screen (subscribed to the peer by now): the last activity of an online peer.
            barTexts.clear();
            controller.pause().resume();
            TestSupport.waitUntil("the last activity", 10000, () -> barTexts.contains("Available"));
            assertNotNull(TestSupport.withText(chat.nestedScrollLayout, "Hi Xena"));
        }
    }
}
