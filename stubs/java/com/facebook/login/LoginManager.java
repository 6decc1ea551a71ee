// Stand-in for the Facebook SDK's LoginManager: signs in the user a test or the start supplied (signInAs) and logs out.
package com.facebook.login;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import org.json.JSONObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();
    private static final Map<String, JSONObject> PROFILES = new HashMap<>();
    private static String signingInToken;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /**
     * The stand-in's way in: the user who is signing in, as the sign-in service knows them (their token and profile
     * JSON, e.g. {"id":..,"name":..,"email":..,"gender":..,"friends":{"data":[..]}}). A null token means nobody is.
     */
    public static synchronized void signInAs(String token, JSONObject profile) {
        signingInToken = token;
        if (token != null) {
            PROFILES.put(token, profile);
        }
    }

    /** The profile the service holds for a token, or null. */
    public static synchronized JSONObject profileFor(String token) {
        return PROFILES.get(token);
    }

    /**
     * The sign-in dialog as the user completes it: the supplied user becomes current and the callback hears onSuccess;
     * with nobody supplied the dialog is closed and it hears onCancel.
     */
    public void logInWithReadPermissions(Collection<String> permissions, FacebookCallback<LoginResult> callback) {
        String token;
        JSONObject profile;
        synchronized (LoginManager.class) {
            token = signingInToken;
            profile = token == null ? null : PROFILES.get(token);
        }
        if (token == null || profile == null) {
            if (callback != null) {
                callback.onCancel();
            }
            return;
        }
        AccessToken accessToken = new AccessToken(token, profile.optString("id"), new HashSet<>(permissions));
        AccessToken.setCurrentAccessToken(accessToken);
        Profile.setCurrentProfile(new Profile(profile.optString("name")));
        if (callback != null) {
            callback.onSuccess(new LoginResult(accessToken));
        }
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }
}
