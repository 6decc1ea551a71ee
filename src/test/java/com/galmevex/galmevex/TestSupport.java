package com.galmevex.galmevex;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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

    /** The text each row of a Home tab's table shows last (a post's or alert's text), top first. */
    static List<String> rowTexts(View tab) {
        TableLayout table = (TableLayout) tab.findViewById(R.id.homeTable);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < table.getChildCount(); i++) {
            if (table.getChildAt(i) instanceof ViewGroup) texts.add(lastText(table.getChildAt(i)));
        }
        return texts;
    }

    private static String lastText(View view) {
        String text = view instanceof TextView ? ((TextView) view).getText().toString() : null;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String inner = lastText(((ViewGroup) view).getChildAt(i));
                if (inner != null) text = inner;
            }
        }
        return text;
    }

    /** A stored pref of the app. */
    static String pref(String key) {
        return ExtraClass.getStringPref(key, RuntimeEnvironment.getApplication(), 0);
    }

    /** Asserts the app's stored prefs: key, value, key, value, ... */
    static void assertPrefs(String... keyValues) {
        for (int i = 0; i < keyValues.length; i += 2) assertEquals(keyValues[i], keyValues[i + 1], pref(keyValues[i]));
    }

    /**
     * The phone knows where it is (coarse location granted): the first provider has a fix a minute
     * old at firstLatitude, the others a fresh one at latitude (same longitude).
     */
    static void located(double firstLatitude, double latitude, double longitude) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = manager.getAllProviders();
        for (int i = 0; i < providers.size(); i++) {
            Location fix = new Location(providers.get(i));
            fix.setLatitude(i == 0 ? firstLatitude : latitude);
            fix.setLongitude(longitude);
            fix.setTime(System.currentTimeMillis() - (i == 0 ? 60000 : 0));
            shadowOf(manager).setLastKnownLocation(providers.get(i), fix);
        }
    }

    /** Lets screens bind an XMPPService that is created but not started (so not connected). */
    static void bindXmppService() {
        Application app = RuntimeEnvironment.getApplication();
        XMPPService service = Robolectric.buildService(XMPPService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, XMPPService.class), service.onBind(null));
    }

    /** Asserts that the activity started this screen next; returns the intent. */
    static Intent assertStarted(Class<?> screen, Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    /** The first view under root that shows exactly this text, or null. */
    static View withText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = withText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Clicks the control under root that shows this text (its android:onClick wiring included). */
    static void click(View root, String text) {
        View view = withText(root, text);
        assertNotNull("no view shows " + text, view);
        view.performClick();
    }

    /** All texts shown under root, each followed by a newline. */
    static String texts(View root) {
        StringBuilder all = new StringBuilder();
        if (root instanceof TextView) all.append(((TextView) root).getText()).append('\n');
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
            all.append(texts(((ViewGroup) root).getChildAt(i)));
        return all.toString();
    }

    /**
     * Takes the phone off the network (true) or back on (false) for the app's http and https requests:
     * loopj connects through httpclient's default PlainSocketFactory and SSLSocketFactory, whose host
     * name resolvers then fail.
     */
    static void offline(boolean off) throws Exception {
        for (Object factory : new Object[]{org.apache.http.conn.scheme.PlainSocketFactory.getSocketFactory(),
                org.apache.http.conn.ssl.SSLSocketFactory.getSocketFactory()}) {
            Field resolver = factory.getClass().getDeclaredField("nameResolver");
            resolver.setAccessible(true);
            resolver.set(factory, !off ? null : (org.apache.http.conn.scheme.HostNameResolver) host -> {
                throw new UnknownHostException(host + " (offline)");
            });
        }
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

    /** Lets MediaPlayer.create(context, R.raw.notification) play, as ExtraClass.beepSound calls it. */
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
}
