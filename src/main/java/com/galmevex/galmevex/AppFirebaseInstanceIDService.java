/*
 * Receives Firebase instance-ID token refreshes, logs the new token and saves it through
 * ExtraClass as the private string preference "registration_id".
 */
package com.galmevex.galmevex;

import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class AppFirebaseInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {

        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        ExtraClass.console("Refreshed token " + refreshedToken);
        ExtraClass.storeStringPref("registration_id", FirebaseInstanceId.getInstance().getToken(), getApplicationContext(), Context.MODE_PRIVATE);
    }

}
