/*
 * Drives the log-in, password-recovery and sign-up screens under Robolectric against the server,
 * checking what ends up in preferences, which activity is started, and which field errors, toasts
 * and dialogs appear. Each test first gets a server account through TestSupport.signUp, or a fresh
 * mail through TestSupport.newMail. It then builds the screen, fills its EditTexts and clicks
 * views found by their visible text. Requests run off the main thread, so results are awaited with
 * waitUntil and a time limit before assertions. setUp resets static state shared by every test in
 * the JVM.
 */
package com.galmevex.galmevex;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static com.galmevex.galmevex.TestSupport.assertPrefs;
import static com.galmevex.galmevex.TestSupport.assertStarted;
import static com.galmevex.galmevex.TestSupport.click;
import static com.galmevex.galmevex.TestSupport.pref;
import static com.galmevex.galmevex.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Log in, recover a password, create an account. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Before
    public void setUp() {
        // Statics of earlier tests in this JVM: nobody logged in, no location known.
        MainActivity.userStat = "";
        // The sign-up tests wait for GoogleApiClass.LATITUDE to take a given value, so a value
        // left over from an earlier test could end their wait before this test's location arrives.
        GoogleApiClass.LATITUDE = "";
        GoogleApiClass.LONGITUDE = "";
    }

    /**
     * The id must name an EditText on the activity's layout, or the cast fails. setText sets the
     * text directly, with no typing.
     */
    private static void fill(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Gives the text set by setError, or null when the field has none, so a test can compare it
     * with assertEquals in either case.
     */
    private static String error(Activity activity, int id) {
        CharSequence error = ((EditText) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    /**
     * Reads the last AlertDialog Robolectric recorded in the test process, which may come from any
     * screen, so callers check it right after the step that should show one.
     */
    private static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    /**
     * The account is created on the server first so that login.php finds the mail. A working
     * log-in finishes MainActivity, starts HomeActivity, and stores the server's ids and keys with
     * an empty password preference.
     */
    @Test
    public void logInStoresTheUserAndOpensHome() throws Exception {
        JSONObject user = TestSupport.signUp("asha verma", "female", 12.97, 77.59);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = main.getWindow().getDecorView();
        // Opens the log-in options that hold the email and password fields filled next.
        click(screen, main.getString(R.string.already_account));
        fill(main, R.id.email, user.getString("mail"));
        fill(main, R.id.password, "secret");
        click(screen, main.getString(R.string.login));

        // MainActivity finishing is the sign that the server accepted the log-in. The first
        // argument names what is awaited, and 10000 is the limit in milliseconds.
        waitUntil("login.php", 10000, main::isFinishing);
        assertStarted(HomeActivity.class, main);
        assertPrefs("stat", "login", "id", user.getString("id"), "jid", user.getString("jid"),
                "jpass", user.getString("jpass"), "name", "asha verma", "latitude", "12.97", "password", "");
    }

    /**
     * Local checks come first and set an error on the field without any wait. Only a well-formed
     * mail and password reach the server, whose refusal leaves the screen open.
     */
    @Test
    public void logInRefusesBadInputAndAWrongPassword() throws Exception {
        JSONObject user = TestSupport.signUp("Ben", "male", 1, 2);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = main.getWindow().getDecorView();
        View options = main.findViewById(R.id.loginoptions);
        click(screen, main.getString(R.string.already_account));
        assertEquals(View.VISIBLE, options.getVisibility());

        fill(main, R.id.email, "ben@mail");
        fill(main, R.id.password, "secret");
        click(screen, main.getString(R.string.login));
        assertEquals("Email is invalid", error(main, R.id.email));
        fill(main, R.id.email, user.getString("mail"));
        // Lengths 1 and 51 lie just outside 2–50, and both must give the same error. The second
        // string is 51 copies of 's', built from a char array of that size.
        for (String bad : new String[]{"s", new String(new char[51]).replace('\0', 's')}) {
            fill(main, R.id.password, bad);
            click(screen, main.getString(R.string.login));
            assertEquals("Password length 2-50", error(main, R.id.password));
        }
        // "secrets" has a valid length but is not the signed-up password, so only the server can
        // refuse it.
        fill(main, R.id.password, "secrets");
        click(screen, main.getString(R.string.login));
        waitUntil("login.php", 10000, () -> "Wrong email or password".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the progress view is hidden again, the screen stays open, and no login
        // state is stored.
        assertEquals(View.GONE, main.findViewById(R.id.loginProgress).getVisibility());
        assertFalse(main.isFinishing());
        assertPrefs("stat", "");

        // Choosing to create an account hides the log-in options again.
        click(screen, main.getString(R.string.create_account));
        assertEquals(View.GONE, options.getVisibility());
    }

    /** The forgot-password dialog, sent with this mail; returns its mail field. */
    private static EditText recover(MainActivity main, String mail) {
        click(main.getWindow().getDecorView(), main.getString(R.string.forgotpassword));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText field = (EditText) dialog.findViewById(R.id.sendmail);
        field.setText(mail);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the click's queued main-thread work, such as the toast, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return field;
    }

    /**
     * A malformed mail is refused locally with both a toast and a field error. A valid mail shows
     * the inbox toast, and the server's reply appears in the log under the tag "myapp".
     */
    @Test
    public void recoverPasswordAsksTheServerOnlyForAValidMail() throws Exception {
        JSONObject user = TestSupport.signUp("Cara", "female", 1, 2);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditText bad = recover(main, "cara@");
        assertEquals("Mail invalid", ShadowToast.getTextOfLatestToast());
        assertEquals("Mail invalid", bad.getError().toString());
        recover(main, user.getString("mail"));
        waitUntil("the inbox toast", 10000, () -> main.getString(R.string.inbox).equals(ShadowToast.getTextOfLatestToast()));
        // The app only logs the server's answer.
        String sent = "Your password has been sent to " + user.getString("mail") + ".";
        waitUntil("recover.php", 10000, () -> ShadowLog.getLogsForTag("myapp").stream().anyMatch(log -> sent.equals(log.msg)));
    }

    /**
     * With a location already known, pressing create sends the form straight to signup.php instead
     * of opening the map to pick a place.
     */
    @Test
    public void signUpStoresTheAccountAndOpensHome() throws Exception {
        TestSupport.located(48.85, 48.85, 2.35);
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
        // Waits until the location reaches GoogleApiClass, so the create click does not find it
        // empty.
        waitUntil("the location", 5000, () -> GoogleApiClass.LATITUDE.equals("48.85"));
        View screen = signup.getWindow().getDecorView();
        String mail = TestSupport.newMail();
        fill(signup, R.id.fullname, "Dev Rao");
        fill(signup, R.id.creatmail, mail);
        fill(signup, R.id.createpass, "s3cret");
        click(screen, signup.getString(R.string.male));
        click(screen, signup.getString(R.string.create));

        // A non-empty jpass preference marks the server's answer as stored.
        waitUntil("signup.php", 10000, () -> !pref("jpass").isEmpty());
        assertStarted(HomeActivity.class, signup);
        assertPrefs("stat", "login", "password", "");
        // The server keeps the account: logging in with it gives the same user and place.
        JSONObject login = new JSONObject(TestSupport.post("http://backend.example/android/login.php", "mail", mail, "pass", "s3cret"));
        assertPrefs("id", login.getString("uid"), "jid", login.getString("jid"), "jpass", login.getString("jpass"));
        // Gender, latitude and longitude are joined so that a single assertion shows all three in
        // its failure message.
        assertEquals("male 48.85 2.35", login.getString("gender") + " " + login.getString("lat") + " " + login.getString("long"));
    }

    @Test
    public void signUpChecksTheFormTheMailAndTheLocation() throws Exception {
        JSONObject taken = TestSupport.signUp("Eva", "female", 1, 2);
        ActivityController<SignupActivity> controller = Robolectric.buildActivity(SignupActivity.class).setup();
        SignupActivity signup = controller.get();
        View screen = signup.getWindow().getDecorView();
        String create = signup.getString(R.string.create);
        // Each row holds the name, mail and password to fill, the expected message, and the id of
        // the field that should carry the error. The id is kept as a String so the table fits in
        // String[][] and is parsed back with Integer.parseInt. "E" is one character under 2, "e"
        // is a one-character mail, "abc" is one under 4, and the last row has valid lengths but is
        // not a mail.
        String[][] cases = {
                {"E", "eva@mail.example", "secret", "Name length 2-50", "" + R.id.fullname},
                {"Eva", "e", "secret", "Email length 2-50", "" + R.id.creatmail},
                {"Eva", "eva@mail.example", "abc", "Password length 4-50", "" + R.id.createpass},
                {"Eva", "eva(at)mail.example", "secret", "Mail invalid", "" + R.id.creatmail}};
        for (String[] c : cases) {
            fill(signup, R.id.fullname, c[0]);
            fill(signup, R.id.creatmail, c[1]);
            fill(signup, R.id.createpass, c[2]);
            click(screen, create);
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
            assertEquals(c[3], error(signup, Integer.parseInt(c[4])));
        }
        // The name and password left from the last row are valid, so with the taken mail every
        // text check passes and the gender check is the next one reached.
        fill(signup, R.id.creatmail, taken.getString("mail"));
        click(screen, create);
        assertEquals("Please select gender", ShadowToast.getTextOfLatestToast());

        // Picking a gender stores it in preferences at once.
        click(screen, signup.getString(R.string.female));
        assertPrefs("gender", "female");
        // Clears the activities recorded so far, so the next assertions see only what the
        // following clicks start.
        shadowOf(signup).clearNextStartedActivities();
        click(screen, create);
        // No location yet: the map opens to pick one; so does the pick-location button.
        assertStarted(MapActivity.class, signup);
        click(screen, signup.getString(R.string.pick_location));
        assertStarted(MapActivity.class, signup);
        click(screen, signup.getString(R.string.terms));
        assertEquals(signup.getString(R.string.conditions), alert());

        // Back with a location: the server refuses the taken mail.
        TestSupport.located(1, 1, 2);
        // Cycling the screen makes it see the location just given. The location is stored as a
        // double's string, hence "1.0".
        controller.pause().resume();
        waitUntil("the location", 5000, () -> GoogleApiClass.LATITUDE.equals("1.0"));
        click(screen, create);
        // Only the server refuses the taken mail. No login state is stored and no activity is
        // started.
        waitUntil("signup.php", 10000, () -> "This email is in use.".equals(alert()));
        assertPrefs("stat", "");
        assertNull(shadowOf(signup).getNextStartedActivity());
    }
}
