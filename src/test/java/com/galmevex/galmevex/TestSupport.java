package com.galmevex.galmevex;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Shared by the tests: waiting on the main looper, and users made on the backend stand-in. */
final class TestSupport {

    private TestSupport() {
    }

    /**
     * Idles the main looper in small steps (letting loopj's and Smack's threads deliver their
     * callbacks) until the condition holds; fails after timeoutMs.
     */
    static void waitUntil(String what, long timeoutMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** A new, unused e-mail address. */
    static String newMail() {
        return "u" + UUID.randomUUID().toString().substring(0, 8) + "@mail.example";
    }

    /** Posts a form to the backend stand-in as the app does and returns the reply's text. */
    static String post(String url, String... fields) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            if (form.length() > 0) form.append('&');
            form.append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes("UTF-8"));
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
            return bytes.toString("UTF-8");
        }
    }

    /**
     * Signs a user up on the backend stand-in (as another phone would) at the given place and
     * returns {id, jid, jpass, name, mail, pass}.
     */
    static JSONObject signUp(String name, String gender, double latitude, double longitude) throws Exception {
        String mail = newMail();
        JSONObject reply = new JSONObject(post("http://api.example/android/signup.php",
                "name", name, "mail", mail, "pass", "secret", "gender", gender,
                "lat", String.valueOf(latitude), "long", String.valueOf(longitude)));
        return new JSONObject().put("id", reply.getString("error")).put("jid", reply.getString("jid"))
                .put("jpass", reply.getString("jpass")).put("name", name).put("mail", mail).put("pass", "secret");
    }

    /** Stores the prefs of a logged-in user, as the app does after login.php answers. */
    static void storeLogin(Context context, JSONObject user, double latitude, double longitude) throws Exception {
        ExtraClass.storeStringPref("stat", "login", context, 0);
        ExtraClass.storeStringPref("id", user.getString("id"), context, 0);
        ExtraClass.storeStringPref("jid", user.getString("jid"), context, 0);
        ExtraClass.storeStringPref("jpass", user.getString("jpass"), context, 0);
        ExtraClass.storeStringPref("name", user.getString("name"), context, 0);
        ExtraClass.storeStringPref("mail", user.getString("mail"), context, 0);
        ExtraClass.storeStringPref("latitude", String.valueOf(latitude), context, 0);
        ExtraClass.storeStringPref("longitude", String.valueOf(longitude), context, 0);
        MainActivity.id = user.getString("id");
        MainActivity.userStat = "login";
    }

    /**
     * Starts XMPPService for the stored user as HomeActivity's startService would, the user's XMPP
     * account being registered on an earlier run (pref auth = done); hands its binder to the screens'
     * bindService and waits until it has logged in and created the user's pubsub node.
     */
    static XMPPService startXmpp(Application app, JSONObject user) throws Exception {
        XMPPTCPConnection first = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setServiceName("xmpp.example").setHost("xmpp.example").setPort(5222)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required).build());
        first.connect();
        AccountManager.getInstance(first).createAccount(user.getString("id"), user.getString("jpass"));
        first.disconnect();
        ExtraClass.storeStringPref("auth", "done", app, 0);
        XMPPService service = Robolectric.buildService(XMPPService.class).create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, XMPPService.class), service.onBind(null));
        waitUntil("the user's pubsub node", 30000, () -> "done".equals(ExtraClass.getStringPref("nodecreated", app, 0)));
        return service;
    }

    /** Lets MediaPlayer.create(context, R.raw.notification) play, as ExtraClass.beepSound and the inbox call it. */
    static void allowSound(Context context) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + context.getPackageName() + "/"
                + R.raw.notification), new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    /** The next activity started for that class (passing over others, e.g. permission requests), within timeoutMs. */
    static Intent startedActivity(Application app, Class<?> activity, long timeoutMs) {
        Intent[] found = new Intent[1];
        waitUntil("a started " + activity.getSimpleName(), timeoutMs, () -> {
            for (Intent next; found[0] == null && (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(activity.getName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The first view under root whose text is the given one, or null. */
    static View viewWithText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = viewWithText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
