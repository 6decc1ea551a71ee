// Stand-in for the Facebook SDK's AppEventsLogger: app activation events would go to the service's statistics; none leave the phone here.
package com.facebook.appevents;

import android.content.Context;

public class AppEventsLogger {
    public static void activateApp(Context context) {
    }

    public static void deactivateApp(Context context) {
    }
}
