package com.galmevex.galmevex;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.json.JSONObject;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.fail;

/**
 * A second XMPP user, played by a plain Smack client as another phone would: signed up on the
 * backend stand-in, registered in-band and logged in to prosody; keeps every message it gets.
 */
final class Peer implements AutoCloseable {

    final JSONObject user;
    final XMPPTCPConnection connection;
    final LinkedBlockingQueue<Message> messages = new LinkedBlockingQueue<>();

    private Peer(JSONObject user, XMPPTCPConnection connection) {
        this.user = user;
        this.connection = connection;
    }

    static Peer signUp(String name, String gender, double latitude, double longitude) throws Exception {
        JSONObject user = TestSupport.signUp(name, gender, latitude, longitude);
        XMPPTCPConnection connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword(user.getString("id"), user.getString("jpass"))
                .setServiceName("xmpp.example").setHost("xmpp.example").setPort(5222)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required).build());
        Peer peer = new Peer(user, connection);
        connection.addAsyncStanzaListener(stanza -> peer.messages.add((Message) stanza), StanzaTypeFilter.MESSAGE);
        connection.connect();
        AccountManager.getInstance(connection).createAccount(user.getString("id"), user.getString("jpass"));
        connection.login();
        return peer;
    }

    String id() throws Exception {
        return user.getString("id");
    }

    /** Sends a chat message whose body is the app's JSON to the user with that id. */
    void send(String toId, JSONObject body) throws Exception {
        ChatManager.getInstanceFor(connection).createChat(toId + "@xmpp.example").sendMessage(body.toString());
    }

    /** The next message whose body holds the text, within timeoutMs; fails if none comes. */
    Message next(String text, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        for (long left; (left = end - System.currentTimeMillis()) > 0; ) {
            Message message = messages.poll(left, TimeUnit.MILLISECONDS);
            if (message != null && message.toString().contains(text)) {
                return message;
            }
        }
        fail("No message with " + text + " reached " + user.optString("name"));
        return null;
    }

    /** The app's message JSON from this peer: {id, name, pic, post, img, time, _id, jid}. */
    JSONObject json(String _id, String post, long time) throws Exception {
        return new JSONObject().put("id", id()).put("name", user.getString("name").toLowerCase()).put("pic", "")
                .put("post", post).put("img", "").put("time", String.valueOf(time)).put("_id", _id)
                .put("jid", id() + "@xmpp.example");
    }

    @Override
    public void close() {
        connection.disconnect();
    }
}
