/*
 * Feeds push messages straight to the Firebase messaging service and checks that each pushed post
 * lands in the post store Home reads. This holds whether the push arrives while the app runs, is
 * tapped from the tray after the app was closed, or is sent as data only. The token test checks
 * that the token is saved to preferences on refresh, saved again by the launcher after preferences
 * are wiped, and sent to the backend when logging in through the launcher.
 */
package com.galmevex.galmevex;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;

import com.google.android.gms.analytics.Tracker;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push messages and the push token. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /** The data part of a pushed post, as the server sends it. */
    private static Map<String, String> pushedPost(String id, String name, String post) {
        Map<String, String> data = new HashMap<>();
        data.put("id", id);
        data.put("name", name);
        data.put("pic", "");
        data.put("post", post);
        data.put("img", "");
        data.put("mid", "3");
        return data;
    }

    @Test
    public void pushedPostsAreStoredForHome() throws Exception {
        TestSupport.storeLogin(app, new JSONObject().put("id", "me1").put("jid", "me1").put("jpass", "secret")
                .put("name", "Me").put("mail", "me1@mail.example"), 51.5, -0.1);
        Map<String, String> data = pushedPost("u7", "Ann", "Pushed while open");
        // This message carries a notification text besides the data, unlike the data-only case
        // below, which passes null.
        Robolectric.setupService(AppFirebaseMessagingService.class)
                .onMessageReceived(new RemoteMessage("push.example", data, "Ann posted"));

        // The push tapped while the app was closed: the launcher gets the push's data as extras.
        data.put("id", "u8");
        data.put("name", "Bo");
        data.put("post", "Pushed while closed");
        Intent tapped = new Intent(app, MainActivity.class);
        // A tray tap delivers the data as launcher extras, so each entry is copied in as a string
        // extra.
        for (Map.Entry<String, String> e : data.entrySet()) tapped.putExtra(e.getKey(), e.getValue());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tapped).setup().get();
        // With a login stored, the launcher moves on to Home.
        assertEquals(HomeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        Tracker tracker = ((Mapp) app).getDefaultTracker();
        // The last analytics hit must be the launch event: &cd, &ec and &ea are the screen name,
        // event category and event action.
        Map<String, String> event = tracker.getSentHits().get(tracker.getSentHits().size() - 1);
        assertEquals(Arrays.asList("MainActivity", "loginpage", "launch"),
                Arrays.asList(event.get("&cd"), event.get("&ec"), event.get("&ea")));

        TestSupport.bindXmppService();
        Robolectric.buildActivity(HomeActivity.class).setup();
        List<String> rows = TestSupport.rowTexts(HomeActivity.PlaceholderFragment.GlobalRootViewPosts);
        assertTrue(rows.toString(), rows.containsAll(Arrays.asList("Pushed while open", "Pushed while closed")));
        // Exactly two rows: both pushes were stored once, and nothing else is on Home.
        assertEquals(2, rows.size());
    }

    @Test
    public void dataOnlyPushIsStored() throws Exception {
        // No login is stored here, yet a push with no notification part is still saved.
        Map<String, String> data = pushedPost("u9", "Cy", "Pushed as data only");
        Robolectric.setupService(AppFirebaseMessagingService.class).onMessageReceived(new RemoteMessage("push.example", data, null));
        Cursor stored = new MyDatabase(app).open().getLastPostLimit("1");
        assertTrue(stored.moveToFirst());
        // Column 0 is the author id and column 3 the text.
        assertEquals("u9|Pushed as data only", stored.getString(0) + "|" + stored.getString(3));
    }

    @Test
    public void pushTokenIsStoredAndSentWithLogIn() throws Exception {
        String token = FirebaseInstanceId.getInstance().getToken();
        // A refresh writes the current token to the registration_id preference.
        Robolectric.setupService(AppFirebaseInstanceIDService.class).onTokenRefresh();
        assertEquals(token, pref("registration_id"));

        // A fresh start before any token refresh: the launcher registers the token itself.
        ExtraClass.clearAllPref(app, 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(token, pref("registration_id"));

        JSONObject user = TestSupport.signUp("Gail", "female", 51.5, -0.1);
        ((EditText) main.findViewById(R.id.email)).setText(user.getString("mail"));
        ((EditText) main.findViewById(R.id.password)).setText(user.getString("pass"));
        main.findViewById(R.id.loginorcreate).performClick();
        TestSupport.click(main.getWindow().getDecorView(), app.getString(R.string.login));
        // The log-in counts as done when the stat preference reads login, within 20000 ms.
        TestSupport.waitUntil("the log-in", 20000, () -> "login".equals(pref("stat")));
        // The backend keeps each user's token under the user id followed by .gcm.
        assertEquals(token, backendUsers().getProperty(user.getString("id") + ".gcm"));
    }

    private String pref(String key) {
        return ExtraClass.getStringPref(key, app, 0);
    }

    /** What the backend stand-in stored. */
    private static Properties backendUsers() throws Exception {
        // The file is read from a path relative to the working directory; try-with-resources
        // closes the stream even if loading fails.
        Properties users = new Properties();
        try (InputStream in = new FileInputStream("target/stubs/backend-users.properties")) {
            users.load(in);
        }
        return users;
    }
}
