package com.galmevex.galmevex;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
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
     * Lets the screens bind XMPPService: a service created but never started, so it doesn't
     * connect (its XMPPAsync tasks find no connection and do nothing).
     */
    static void bindXmppService(Context context) {
        XMPPService service = Robolectric.setupService(XMPPService.class);
        shadowOf((Application) context.getApplicationContext()).setComponentNameAndServiceForBindService(
                new ComponentName(context, XMPPService.class), service.onBind(null));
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

    /** Clicks the one view under root that shows exactly this text (buttons without an id). */
    static void clickText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.removeIf(view -> !text.contentEquals(((TextView) view).getText()));
        assertEquals(1, found.size());
        found.get(0).performClick();
    }
}
