/*
 * Checks the settings screen as opened from the options menus of HomeActivity and MessageActivity.
 * Before each test a logged-in user is stored and XMPPService is made bindable without being
 * started, so screens can bind it without connecting. Each test goes from a screen's menu, through
 * the intent it starts, to a built SettingsActivity. It then compares control states and stored
 * prefs through the helpers at the end.
 */
package com.galmevex.galmevex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.CompoundButton;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen, opened from Home's and the inbox's menus. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The context that both the setup and pref() read and write prefs through.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void loggedIn() throws Exception {
        TestSupport.storeLogin(app, new JSONObject().put("id", "me1").put("jid", "me1").put("jpass", "secret")
                .put("name", "Me").put("mail", "me1@mail.example"), 51.5, -0.1);
        // Screens bind the service in their lifecycle, so it must be bindable before any activity
        // is built.
        TestSupport.bindXmppService();
    }

    @Test
    public void homeMenuOpensSettingsThatShowAndStoreTheSettings() {
        // Non-default values are stored first, so each checked control below proves it was read
        // from the stored prefs.
        ExtraClass.storeStringPref("privacy", "grouponly", app, 0);
        ExtraClass.storeStringPref("interval", "1800000", app, 0);
        ExtraClass.storeStringPref("notification", "false", app, 0);
        ExtraClass.storeStringPref("vibrateSound", "true", app, 0);
        ExtraClass.storeStringPref("closegroupmap", "true", app, 0);
        SettingsActivity settings = openSettings(Robolectric.buildActivity(HomeActivity.class).setup().get());

        assertTrue(checked(settings, R.id.closegroup));
        // 1800000 ms is 30 minutes, so the thirty button is the checked one.
        assertTrue(checked(settings, R.id.thirty));
        assertFalse(checked(settings, R.id.getnotif));
        assertTrue(checked(settings, R.id.notifsound));
        assertTrue(checked(settings, R.id.closegroupMapOnly));

        click(settings, R.id.follower);
        assertEquals("follower", pref("privacy"));
        click(settings, R.id.closegroup);
        assertEquals("grouponly", pref("privacy"));
        // The two arrays are parallel: 3600000 ms is 1 h, 7200000 is 2 h, 21600000 is 6 h and
        // 1800000 is 30 min. Ending on thirty leaves the interval as it was set.
        int[] intervals = {R.id.onehour, R.id.twohour, R.id.sixhour, R.id.thirty};
        String[] stored = {"3600000", "7200000", "21600000", "1800000"};
        for (int i = 0; i < intervals.length; i++) {
            click(settings, intervals[i]);
            assertEquals(stored[i], pref("interval"));
        }
        // Each click flips the stored value: notification goes from "false" to "true",
        // vibrateSound from "true" to "false".
        click(settings, R.id.getnotif);
        assertEquals("true", pref("notification"));
        click(settings, R.id.notifsound);
        assertEquals("false", pref("vibrateSound"));
        click(settings, R.id.closegroupMapOnly);
        assertEquals("false", pref("closegroupmap"));
        // Clicking the map-only control also sets the static MainActivity.CLOSEGROUPMAP. The
        // second click checks the change back as well.
        assertEquals("false", MainActivity.CLOSEGROUPMAP);
        click(settings, R.id.closegroupMapOnly);
        assertEquals("true", pref("closegroupmap"));
        assertEquals("true", MainActivity.CLOSEGROUPMAP);
    }

    @Test
    public void inboxMenuOpensSettingsWithTheDefaults() {
        // No prefs are stored beforehand, so the screen shows its defaults.
        SettingsActivity settings = openSettings(Robolectric.buildActivity(MessageActivity.class).setup().get());
        assertTrue(checked(settings, R.id.follower));
        assertTrue(checked(settings, R.id.twohour));
        assertTrue(checked(settings, R.id.getnotif));
        assertTrue(checked(settings, R.id.notifsound));
        assertFalse(checked(settings, R.id.closegroupMapOnly));
    }

    /** Picks the settings item of the screen's menu and starts the screen it opens. */
    private static SettingsActivity openSettings(Activity activity) {
        // The menu is inflated into a RoboMenu by calling the activity's own callbacks. A missing
        // settings item fails at the assert rather than with a null item.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.action_settings);
        assertNotNull(item);
        activity.onOptionsItemSelected(item);
        // The screen is built from the started intent itself, so any extras it carries reach
        // SettingsActivity.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    private static boolean checked(Activity activity, int id) {
        // CompoundButton covers radio buttons, check boxes and switches alike.
        return ((CompoundButton) activity.findViewById(id)).isChecked();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private String pref(String key) {
        return ExtraClass.getStringPref(key, app, 0);
    }
}
