package com.galmevex.galmevex;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.jivesoftware.smackx.pubsub.LeafNode;
import org.jivesoftware.smackx.pubsub.PayloadItem;
import org.jivesoftware.smackx.pubsub.PubSubManager;
import org.jivesoftware.smackx.pubsub.SimplePayload;
import org.jivesoftware.smackx.pubsub.Subscription;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertTrue;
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
        connection.addSyncStanzaListener(stanza -> peer.messages.add((Message) stanza), StanzaTypeFilter.MESSAGE);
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

    /** Creates this peer's pubsub node, as the app does on its first run (default configuration). */
    void createNode() throws Exception {
        new PubSubManager(connection).createNode(id());
    }

    /** Subscribes this peer to the node of the user with that id, as the app's follow does. */
    void follow(String id) throws Exception {
        new PubSubManager(connection).getNode(id).subscribe(id() + "@xmpp.example");
    }

    /** The JIDs subscribed to this peer's node (asked as its owner). */
    List<String> subscribers() throws Exception {
        List<String> jids = new ArrayList<>();
        for (Subscription subscription : new PubSubManager(connection).getNode(id()).getSubscriptionsAsOwner()) {
            jids.add(subscription.getJid());
        }
        return jids;
    }

    /** Publishes the JSON on this peer's node as the app does: URL-encoded in a payload's body. */
    void publish(JSONObject body) throws Exception {
        LeafNode node = new PubSubManager(connection).getNode(id());
        node.send(new PayloadItem<>("locationItem", new SimplePayload("locationItem",
                "pubsub:location:locationNamespace", "<body>" + URLEncoder.encode(body.toString(), "UTF-8") + "</body>")));
    }

    /** The app's JSON in a message: a chat body as it is, a pubsub item's body URL-decoded. */
    static JSONObject json(Message message) throws Exception {
        if (message.getBody() != null) {
            return new JSONObject(message.getBody());
        }
        Matcher body = Pattern.compile("<body[^>]*>([^<]*)</body>").matcher(message.toString());
        assertTrue(body.find());
        return new JSONObject(URLDecoder.decode(body.group(1), "UTF-8"));
    }

    @Override
    public void close() {
        connection.disconnect();
    }
}
