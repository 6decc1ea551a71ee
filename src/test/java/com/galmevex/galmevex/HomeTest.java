/*
 * Fills the local database directly and checks what HomeActivity's Home, Friends and Alerts tabs
 * show from it, including the rows loaded when a tab is scrolled to its end. It also checks what
 * each item of a post's option dialog does. loggedIn stores a fixed login, binds the XMPP service
 * and opens the database that each test writes through. The tabs' root views are static fields of
 * HomeActivity.PlaceholderFragment, so a test clears them and uses laidOutTab to wait for a
 * freshly built, laid-out tab. choose, items and clipboard read the dialogs, started intents and
 * clipboard that the options produce.
 */
package com.galmevex.galmevex;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TableLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home's Home, Friends and Alerts tabs from the stored rows and a post's options. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * In seconds; stored timestamps are strings of seconds offset from this value.
     */
    private final long now = System.currentTimeMillis() / 1000L;
    private MyDatabase db;

    @Before
    public void loggedIn() throws Exception {
        TestSupport.storeLogin(app, new JSONObject().put("id", "me1").put("jid", "me1").put("jpass", "secret")
                .put("name", "Me").put("mail", "me1@mail.example"), 51.5, -0.1);
        TestSupport.bindXmppService();
        // Stays open for the whole test; rows are written through it both before and while Home
        // runs.
        db = new MyDatabase(app).open();
    }

    @Test
    public void homeShowsStoredPostsNewestFirstAndOlderOnScroll() {
        List<String> expected = new ArrayList<>();
        // 25 posts at rising times; inserting each text at index 0 builds the expected list newest
        // first, post 24 on top.
        for (int i = 0; i < 25; i++) {
            db.insertPost("u" + i, "User " + i, "", "post " + i, "", String.valueOf(now - 1000 + i), "3");
            expected.add(0, "post " + i);
        }
        Robolectric.buildActivity(HomeActivity.class).setup();
        View tab = HomeActivity.PlaceholderFragment.GlobalRootViewPosts;
        // The first page holds the 20 newest posts; scrolling the tab to its end loads the 5 older
        // ones.
        assertEquals(expected.subList(0, 20), TestSupport.rowTexts(tab));

        tab.scrollTo(0, Integer.MAX_VALUE);
        assertEquals(expected, TestSupport.rowTexts(tab));
    }

    @Test
    public void alertsShowNotificationsNewestFirstAndOlderOnScroll() {
        String[] kinds = {"4", "5", "7", "12"};
        List<String> expected = new ArrayList<>();
        // 35 alerts cycling through four kinds; the first page shows 30, and the scroll loads the
        // other 5.
        for (int i = 0; i < 35; i++) {
            db.insertNotification("u" + i, "User " + i, "", "alert " + i, "", String.valueOf(now - 1000 + i), kinds[i % 4]);
            expected.add(0, "alert " + i);
        }
        // A second Home in the same process (statics outlive an activity): the first one read the Alerts already.
        HomeActivity.PlaceholderFragment.GlobalRootViewNotification = null;
        // The first Home is only waited for; the static is cleared again, so the second wait sees
        // the tab that the second Home builds.
        laidOutTab(2, () -> HomeActivity.PlaceholderFragment.GlobalRootViewNotification);
        HomeActivity.PlaceholderFragment.GlobalRootViewNotification = null;
        View tab = laidOutTab(2, () -> HomeActivity.PlaceholderFragment.GlobalRootViewNotification);
        // Selecting the Alerts tab sets the app state to notification.
        assertEquals("notification", ExtraClass.APP_STATE);
        assertEquals(expected.subList(0, 30), TestSupport.rowTexts(tab));

        tab.scrollTo(0, Integer.MAX_VALUE);
        assertEquals(expected, TestSupport.rowTexts(tab));
    }

    @Test
    public void friendsShowEachStoredConnectionOnceOlderOnScroll() {
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < 22; i++) {
            // 22 rows with _id 13, then Bob's newer row with _id 12 on top.
            db.insertMapuser("u" + i, "Contact " + i, "", "Started following Contact " + i + ".", "0", "0", "", String.valueOf(now - 1000 + i), "13");
            expected.add(0, "Started following Contact " + i + ".");
        }
        db.insertMapuser("u30", "Bob", "", "Bob followed you.", "0", "0", "", String.valueOf(now - 10), "12");
        expected.add(0, "Bob followed you.");
        // A distance row (_id 5) is stored among them and not shown.
        db.insertMapuser("u31", "Cy", "", "2 KM away", "51.5", "-0.12", "", String.valueOf(now), "5");
        // A second Home in the same process: the first one read the Friends already.
        Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity.PlaceholderFragment.GlobalRootViewConnection = null;
        View tab = laidOutTab(1, () -> HomeActivity.PlaceholderFragment.GlobalRootViewConnection);
        // The first screen holds the 19 newest shown rows. Scrolling the inner homeScroll, not the
        // tab root, loads the rest, and the distance row is absent from both.
        assertEquals(expected.subList(0, 19), TestSupport.rowTexts(tab));

        tab.findViewById(R.id.homeScroll).scrollTo(0, Integer.MAX_VALUE);
        assertEquals(expected, TestSupport.rowTexts(tab));
    }

    /** Opens Home, taps the tab and waits until the tab's rows are laid out; the tab's view. */
    private static View laidOutTab(int index, Supplier<View> tab) {
        // The static is read through the supplier on every poll, because the fragment assigns it
        // only after the tab is built. A table height above zero shows the rows were laid out.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(index).select();
        TestSupport.waitUntil("tab " + index + " laid out", 5000,
                () -> tab.get() != null && tab.get().findViewById(R.id.homeTable).getHeight() > 0);
        return tab.get();
    }

    @Test
    public void postOptionsDoWhatTheySay() {
        // Ann's post is older than the user's own, so it lands in row 1 and the own post in row 0.
        db.insertPost("u7", "Ann", "", "Nice day", "", String.valueOf(now - 20), "3");
        db.insertPost("me1", "Me", "", "My own post", "", String.valueOf(now - 10), "3");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TableLayout table = HomeActivity.PlaceholderFragment.GlobalRootViewPosts.findViewById(R.id.homeTable);
        assertEquals(Arrays.asList("My own post", "Nice day"), TestSupport.rowTexts(table));

        // Another user's post: the more icon (last of the row's buttons) offers post_options.
        ViewGroup row = (ViewGroup) ((ViewGroup) table.getChildAt(1)).getChildAt(0);
        ViewGroup buttons = (ViewGroup) row.getChildAt(row.getChildCount() - 2);
        View more = buttons.getChildAt(buttons.getChildCount() - 1);

        // Every pick reopens the dialog through choose; items that start no activity get null from
        // getNextStartedActivity.
        Intent chat = choose(home, more, 0, "Message");
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("u7", chat.getStringExtra("id"));
        assertEquals("Ann", chat.getStringExtra("name"));
        Intent profile = choose(home, more, 1, "View profile");
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("u7", profile.getStringExtra("id"));
        Intent repost = choose(home, more, 2, "Repost");
        PostActivity post = Robolectric.buildActivity(PostActivity.class, repost).setup().get();
        assertEquals("Nice day", ((EditText) post.findViewById(R.id.postText)).getText().toString());
        // Copy text puts the poster's name, a newline and the text on the clipboard.
        choose(home, more, 3, "Copy text");
        assertEquals("Text copied", ShadowToast.getTextOfLatestToast());
        assertEquals("Ann\nNice day", clipboard());
        // As far as checked here, Follow and Unlink only set these XMPPService statics.
        choose(home, more, 4, "Follow");
        assertEquals(Arrays.asList("u7", "Ann"), Arrays.asList(XMPPService.ID2FOLLOW, XMPPService.ID2FOLLOWNAME));
        choose(home, more, 5, "Unlink");
        assertEquals("u7", XMPPService.ID2UNLINK);
        // Adding to the close group marks Ann in the database and sets the outgoing message
        // statics: recipient, text and _id 2.
        choose(home, more, 6, "Add to close group");
        assertEquals("Added in closegroup.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, db.isIncloseGroup("u7"));
        assertEquals(Arrays.asList("u7", "Added you in closegroup.", "2"),
                Arrays.asList(XMPPService.SEND2JID, XMPPService.MESSAGE, XMPPService._IDNUM));

        // 50 in the close group: nobody else is added.
        for (int i = 0; i < 50; i++) db.insertMapuser("c" + i, "C" + i, "", "Added in closegroup.", "0", "0", "", String.valueOf(now), "15");
        db.deleteMapUser("u7");
        choose(home, more, 6, "Add to close group");
        assertEquals("You can only add 50 people in closegroup.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, db.isIncloseGroup("u7"));

        // The user's own post: a long press offers my_post_options.
        View own = ((ViewGroup) table.getChildAt(0)).getChildAt(0);
        // The touch-down comes before the long click, the order a real press gives; the own post
        // offers only Repost and Copy text.
        long t = SystemClock.uptimeMillis();
        own.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        own.performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList("Repost", "Copy text"), items(dialog));
        shadowOf(dialog).clickOnItem(0);
        // The own repost intent carries the post's text under the post extra.
        Intent ownRepost = shadowOf(home).getNextStartedActivity();
        assertEquals("My own post", ownRepost.getStringExtra("post"));
        own.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        own.performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("Me\nMy own post", clipboard());
    }

    /** Opens the post's options with its control, checks the item's title and picks it. */
    private Intent choose(HomeActivity home, View control, int which, String title) {
        // Fails unless the dialog opened by the control is showing and lists title at that index.
        // Returns the intent the pick started, or null when it started none.
        control.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, items(dialog).get(which));
        shadowOf(dialog).clickOnItem(which);
        return shadowOf(home).getNextStartedActivity();
    }

    private static List<String> items(AlertDialog dialog) {
        List<String> items = new ArrayList<>();
        for (CharSequence item : shadowOf(dialog).getItems()) items.add(item.toString());
        return items;
    }

    private String clipboard() {
        // Text of the primary clip's first item; something must have been copied before.
        return ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip()
                .getItemAt(0).getText().toString();
    }
}
