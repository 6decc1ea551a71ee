// Stand-in for the Facebook SDK's FacebookSdk: nothing needs setting up.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
    }
}
