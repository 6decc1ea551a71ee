/*
 * Checks that the app runs as Mapp, that the launcher intent opens MainActivity, and that tapping
 * loginorcreate reveals the hidden login options with their email and password fields.
 */
package com.galmevex.galmevex;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherShowsTheLoginScreen() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(context instanceof Mapp);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        // Built from the launcher intent itself, just as the system would start it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        View options = main.findViewById(R.id.loginoptions);
        assertEquals(View.GONE, options.getVisibility());
        // The click must turn the options from GONE to VISIBLE; the same View object is read
        // before and after.
        main.findViewById(R.id.loginorcreate).performClick();
        assertEquals(View.VISIBLE, options.getVisibility());
        assertNotNull((EditText) main.findViewById(R.id.email));
        assertNotNull((EditText) main.findViewById(R.id.password));
    }
}
