/*
 * Walks a post from Home's floating button through PostActivity. Empty and over-long text is
 * refused, the chosen audience is set, and the text and type reach the XMPP service through static
 * fields. The post is also stored, so a rebuilt Home lists it above an older one, and a second
 * screen then checks the close-group choice.
 */
package com.galmevex.galmevex;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.RadioButton;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Writing a post from Home's button. */
@RunWith(RobolectricTestRunner.class)
public class PostTest {

    @Test
    public void postIsHandedToTheServiceAndShownFirstOnHome() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        TestSupport.storeLogin(app, new JSONObject().put("id", "me1").put("jid", "me1").put("jpass", "secret")
                .put("name", "Me").put("mail", "me1@mail.example"), 51.5, -0.1);
        // With grouponly stored as the privacy, the post screen starts with the close-group
        // audience checked, as asserted below.
        ExtraClass.storeStringPref("privacy", "grouponly", app, 0);
        MyDatabase db = new MyDatabase(app).open();
        // Stored a minute in the past, so the new post sorts above it on Home.
        db.insertPost("u7", "Ann", "", "An older post", "", String.valueOf(System.currentTimeMillis() / 1000L - 60), "3");
        db.close();
        TestSupport.bindXmppService();

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.fab).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(PostActivity.class.getName(), intent.getComponent().getClassName());
        PostActivity post = Robolectric.buildActivity(PostActivity.class, intent).setup().get();
        assertTrue(PostActivity.mBound);
        EditText text = (EditText) post.findViewById(R.id.postText);

        // Blank and over-long posts are refused.
        text.setText("   ");
        post.findViewById(R.id.postButton).performClick();
        assertEquals(app.getString(R.string.shortmessage), ShadowToast.getTextOfLatestToast());
        // 2001 characters is one over the 2000 limit the toast names.
        char[] tooLong = new char[2001];
        Arrays.fill(tooLong, 'x');
        text.setText(new String(tooLong));
        post.findViewById(R.id.postButton).performClick();
        assertEquals("Post's maximum length 2000", ShadowToast.getTextOfLatestToast());
        // Neither refusal reached the service or closed the screen.
        assertEquals("", XMPPService.PAYLOADPOST);
        assertFalse(post.isFinishing());

        // The stored privacy picks the audience; the user switches to followers and posts.
        assertTrue(((RadioButton) post.findViewById(R.id.postCloseGroup)).isChecked());
        post.findViewById(R.id.postFollower).performClick();
        text.setText("Hello from the park");
        post.findViewById(R.id.postButton).performClick();
        assertEquals("follower", ExtraClass.POST_PRIVACY);
        assertEquals("Hello from the park", XMPPService.PAYLOADPOST);
        // Along with the text, the service receives "3" as the message type of a post.
        assertEquals("3", XMPPService.PAYLOAD_MID);
        assertTrue(post.isFinishing());

        db = new MyDatabase(app).open();
        // The newest stored post; columns 0, 1, 3 and 6 hold the author id, name, text and type.
        Cursor c = db.getLastPostLimit("1");
        assertTrue(c.moveToFirst());
        assertEquals(Arrays.asList("me1", "Me", "Hello from the park", "3"),
                Arrays.asList(c.getString(0), c.getString(1), c.getString(3), c.getString(6)));
        c.close();
        db.close();

        // A new Home reads the stored posts, newest first.
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertEquals(Arrays.asList("Hello from the park", "An older post"),
                TestSupport.rowTexts(HomeActivity.PlaceholderFragment.GlobalRootViewPosts));

        // With the close group picked, the post goes to the close group only.
        PostActivity second = Robolectric.buildActivity(PostActivity.class).setup().get();
        second.findViewById(R.id.postCloseGroup).performClick();
        ((EditText) second.findViewById(R.id.postText)).setText("Only for my group");
        second.findViewById(R.id.postButton).performClick();
        assertEquals("grouponly", ExtraClass.POST_PRIVACY);
        assertEquals("Only for my group", XMPPService.PAYLOADPOST);
    }
}
