/*
 * Signs the user in with Facebook through a login button and registers or logs them in with the
 * app's server, with behaviour that depends on whether the host activity is MainActivity. A
 * successful login fires a Graph "me" request whose callback saves each friend through MyDatabase.
 * When the host is InviteActivity, that callback updates the invite screen; when the host is
 * MainActivity, it stores the profile in preferences and calls fb. fb posts the stored profile to
 * the server and, from the reply, either stores the returned account and restarts MainActivity or
 * marks the user as "fbsignup" and starts location detection. onResume resumes that flow on later
 * visits while a Facebook access token exists, and the token tracker clears preferences when the
 * token becomes null in MainActivity.
 */
package com.galmevex.galmevex;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.common.ConnectionResult;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Arrays;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosted by MainActivity or InviteActivity, told apart by comparing the activity's short class
 * name, which works only while those activities sit in this app's package.
 */
public class FragmentSimpleLoginButton extends Fragment {
    private CallbackManager mCallbackManager;
    private AccessTokenTracker mTokenTracker;
    private ProfileTracker mProfileTracker;
    private TextView mTextDetails;
    /**
     * Set in onCreate and onResume, and never reset to false; onResume runs its token and server
     * logic only when it is true.
     */
    public boolean isActivityMain = false;

    /**
     * Registered on the login button. Its success path is asynchronous: it only starts the Graph
     * request, and all saving, UI changes and the server call happen later in that request's
     * callback.
     */
    private FacebookCallback<LoginResult> mFacebookCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            // Shows the Facebook progress bar while profile data loads; this assumes the host
            // layout contains FBProgressBar, or ExtraClass.visible receives null.
            ProgressBar progressBar = (ProgressBar) getActivity().findViewById(R.id.FBProgressBar);
            ExtraClass.visible(progressBar);

            Log.d("facebook => ", "FB login success");
            final AccessToken accessToken = loginResult.getAccessToken();
            final String CurrentAccessToken = accessToken.getToken().toString();

            if (CurrentAccessToken != null) {
                ExtraClass.console("facebook => access token received");
            }

            // The callback runs only after executeAsync below. The fields it reads come from the
            // "fields" parameter set after this call.
            GraphRequest request = GraphRequest.newMeRequest(
                    accessToken,
                    new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(JSONObject object, GraphResponse response) {
                            ExtraClass.console("facebook return data=> " + object.toString());
                            // getString, getJSONObject and getBoolean throw if a key is absent. A
                            // missing "link", "gender", "age_range", "is_verified" or "friends"
                            // therefore jumps to the catch before friends, preferences or the
                            // server upload are processed.
                            try {
                                String fbid = object.getString("id");
                                String fbname = object.getString("name");
                                String fblink = object.getString("link");
                                String fbgender = object.getString("gender");
                                // The picture is the Graph picture path for this id at 90 by 90
                                // pixels, built from the id rather than taken from the returned
                                // "picture" field.
                                String fbpicture = "https://graph.facebook.com/" + object.getString("id") + "/picture?width=90&height=90";
                                String fbcover = "";
                                // Cover and email are read only if present and not JSON null, so
                                // each falls back to an empty string.
                                if (!object.isNull("cover")) {
                                    JSONObject js = object.getJSONObject("cover");
                                    fbcover = js.getString("source");
                                }
                                // Only the lower bound of age_range is kept. For {"min":21}, fbage
                                // becomes "21".
                                String fbage = object.getJSONObject("age_range").getString("min");
                                // Stored as the text "true" or "false" so it can go into string
                                // preferences and request params.
                                String fbverified = String.valueOf(object.getBoolean("is_verified"));
                                String fbemail = "";
                                if (!object.isNull("email")) {
                                    fbemail = object.getString("email");
                                }

                                // Walks every friend returned by the Graph API. After the loop, i
                                // equals the array length and serves as the friend count below.
                                JSONArray friendsJsonArray = object.getJSONObject("friends").getJSONArray("data");
                                int i = 0;
                                while (i < friendsJsonArray.length()) {
                                    String id = friendsJsonArray.getJSONObject(i).getString("id");
                                    String name = friendsJsonArray.getJSONObject(i).getString("name");
                                    String picture = "https://graph.facebook.com/" + id + "/picture?width=90&height=90";

                                    String cover = "";
                                    if (!friendsJsonArray.getJSONObject(i).isNull("cover")) {
                                        cover = friendsJsonArray.getJSONObject(i).getJSONObject("cover").getString("source");
                                    }

                                    // Opens a fresh database connection for each friend and closes
                                    // it at the end of the iteration. deleteMapUser runs before
                                    // the two inserts for the same id.
                                    MyDatabase db = new MyDatabase(getContext());
                                    db.open();
                                    db.deleteMapUser(id);
                                    db.insertMapuser(id, name, picture, "Follow " + name + " on " + getString(R.string.app_name) + ".", "0", "0", "", ExtraClass.timestamp(), "13");

                                    // The "_5" and "13" arguments are passed as given. Both the
                                    // map entry and the post use the same generated "Follow <name>
                                    // on <app>." text.
                                    db.insertPost(id, name, picture, "Follow " + name + " on " + getString(R.string.app_name) + ".", cover, ExtraClass.timestamp(), "_5");
                                    db.close();
                                    i++;
                                }

                                // The invite screen gets the friend count and swaps the login
                                // layout for the already-logged-in layout, hiding its status
                                // spinner.
                                if (getActivity().getComponentName().getShortClassName().equalsIgnoreCase(".InviteActivity")) {

                                    TextView textView = (TextView) getActivity().findViewById(R.id.fbstatusText);

                                    // With 3 friends, a notification and the status text both
                                    // report 3. With none, only the "No Facebook friends" text is
                                    // set, with no notification.
                                    if (i > 0) {
                                        ExtraClass.notificates("New Friends on " + getString(R.string.app_name) + ".", friendsJsonArray.length() + " Facebook friends are on " + getString(R.string.app_name) + ".", 14, getContext());
                                        textView.setText(i + " Facebook friends are on " + getString(R.string.app_name) + ".");
                                    } else {
                                        textView.setText("No Facebook friends are on " + getString(R.string.app_name) + ".");
                                    }

                                    LinearLayout linearLayout = (LinearLayout) getActivity().findViewById(R.id.fbAlreadyloginLinear);
                                    ExtraClass.visible(linearLayout);
                                    ProgressBar progressBar = (ProgressBar) getActivity().findViewById(R.id.fbStatusProgress);
                                    ExtraClass.gone(progressBar);
                                    LinearLayout FBlinearLayout = (LinearLayout) getActivity().findViewById(R.id.fbloginLayout);
                                    ExtraClass.gone(FBlinearLayout);
                                }

                                // Only in MainActivity is the profile saved. The token is stored
                                // under "fbaccesstoken", and each value goes in under the
                                // preference keys that fb reads back.
                                if (getActivity().getComponentName().getShortClassName().equalsIgnoreCase(".MainActivity")) {
                                    ExtraClass.storeStringPref("id", fbid, getContext(), 0);
                                    ExtraClass.storeStringPref("fbid", fbid, getContext(), 0);
                                    ExtraClass.storeStringPref("fblink", fblink, getContext(), 0);
                                    ExtraClass.storeStringPref("name", fbname, getContext(), 0);
                                    ExtraClass.storeStringPref("mail", fbemail, getContext(), 0);
                                    ExtraClass.storeStringPref("gender", fbgender, getContext(), 0);
                                    ExtraClass.storeStringPref("fbcover", fbcover, getContext(), 0);
                                    ExtraClass.storeStringPref("propiclink", fbpicture, getContext(), 0);
                                    ExtraClass.storeStringPref("fbage", fbage, getContext(), 0);
                                    ExtraClass.storeStringPref("fbverified", fbverified, getContext(), 0);
                                    ExtraClass.storeStringPref("fbaccesstoken", CurrentAccessToken, getContext(), 0);

                                    // These params are handed to fb, but fb builds its own request
                                    // from the preferences written just above. Changes to the
                                    // upload must be made in fb.
                                    RequestParams FBrequestParams = new RequestParams();
                                    FBrequestParams.put("id", fbid);
                                    // Sets the static MainActivity.id before the server replies.
                                    MainActivity.id = fbid;
                                    FBrequestParams.put("fbname", fbname);
                                    FBrequestParams.put("fblink", fblink);
                                    FBrequestParams.put("fbgender", fbgender);
                                    FBrequestParams.put("fbpicture", fbpicture);
                                    FBrequestParams.put("fbcover", fbcover);
                                    FBrequestParams.put("fbage", fbage);
                                    FBrequestParams.put("fbverified", fbverified);
                                    FBrequestParams.put("mail", fbemail);
                                    FBrequestParams.put("token", CurrentAccessToken);
                                    FBrequestParams.put("gcm", ExtraClass.getStringPref("registration_id", getContext(), 0));

                                    fb(FBrequestParams);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
            Bundle parameters = new Bundle();
            // Asks for friends with their cover, plus email, age_range, cover, link, gender and
            // is_verified, which the callback reads. Friends come back only if the user granted
            // user_friends, set on the button.
            parameters.putString("fields", "id,name,friends{name,gender,picture,cover},email,age_range,cover,picture{height,width,url},link,gender,devices,is_verified");
            request.setParameters(parameters);
            request.executeAsync();
        }

        // Cancel and error are only logged; the progress bar shown on success is not touched here.
        @Override
        public void onCancel() {
            Log.d("VIVZ", "onCancel");
        }

        @Override
        public void onError(FacebookException e) {
            Log.d("VIVZ", "onError " + e);
        }
    };

    /**
     * sdkInitialize runs before the CallbackManager and trackers are created. The trackers start
     * here and again in onResume, and stop in onStop.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FacebookSdk.sdkInitialize(getContext());

        mCallbackManager = CallbackManager.Factory.create();
        setupTokenTracker();
        setupProfileTracker();

        mTokenTracker.startTracking();
        mProfileTracker.startTracking();

        // Records the host kind once the activity is attached, because onResume relies on the
        // flag.
        if (getActivity().getComponentName().getShortClassName().equalsIgnoreCase(".MainActivity")) {
            isActivityMain = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_simple_login_button, container, false);
    }

    /**
     * The text view and login button are wired after inflation, because both are looked up in this
     * fragment's own view.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        setupTextDetails(view);
        setupLoginButton(view);
    }

    /**
     * On every return to MainActivity, a current token restarts the server flow. No token just
     * hides the progress bar.
     */
    @Override
    public void onResume() {
        super.onResume();
        mTokenTracker.startTracking();
        mProfileTracker.startTracking();
        if (getActivity().getComponentName().getShortClassName().equalsIgnoreCase(".MainActivity")) {
            isActivityMain = true;
        }

        if (isActivityMain) {
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            if (accessToken == null) {
                ExtraClass.console("facebook logged out");
                ProgressBar progressBar = (ProgressBar) getActivity().findViewById(R.id.FBProgressBar);
                ExtraClass.gone(progressBar);
            } else {
                ExtraClass.console("facebook logged in");
                ProgressBar progressBar = (ProgressBar) getActivity().findViewById(R.id.FBProgressBar);
                ExtraClass.visible(progressBar);

                // The "stat" preference holds the step reached: "fbsignup" means the server did
                // not know this account and signup is pending; any other value triggers a fresh
                // login through fb.
                String stat = ExtraClass.getStringPref("stat", getContext(), 0);
                if (stat.equalsIgnoreCase("fbsignup")) {

                    // The location step runs only when both coordinates are empty. With LATITUDE
                    // "" and LONGITUDE "" it runs; with LATITUDE "12.3" and LONGITUDE "" it goes
                    // to SignUp.
                    if (GoogleApiClass.LATITUDE.length() < 1 && GoogleApiClass.LONGITUDE.length() < 1) {

                        // Without a successful Play Services check, a dialog is shown and native
                        // GPS is started. Otherwise MapActivity opens with reference "fblogin".
                        if (ExtraClass.googleServiceCheck(getContext()) != ConnectionResult.SUCCESS) {
                            ExtraClass.DialogOkNo(getActivity(), "Problem detecting location", "It may take long time to detect your location. Update Google Play Service for better performance.", 0);
                            ExtraClass gps = new ExtraClass();
                            gps.NativeGPS(getContext(), false);
                        } else {
                            Intent mapIntent = new Intent(getContext(), MapActivity.class);
                            mapIntent.putExtra("reference", "fblogin");
                            startActivity(mapIntent);
                        }
                    } else {
                        ExtraClass.console("facebook trying to sign up");
                        ExtraClass.SignUp(getContext(), getActivity());
                    }
                } else {
                    // The empty params passed here are not what fb sends; fb rebuilds the request
                    // from stored preferences.
                    ExtraClass.console("facebook trying to log in");
                    RequestParams FBrequestParams = new RequestParams();
                    fb(FBrequestParams);
                }
            }

        }
    }

    /**
     * Trackers stop here so token changes are not delivered while the fragment is stopped;
     * onResume starts them again.
     */
    @Override
    public void onStop() {
        super.onStop();
        mTokenTracker.stopTracking();
        mProfileTracker.stopTracking();
    }

    /**
     * Forwards the Facebook login activity result to the CallbackManager. Without this,
     * mFacebookCallback never fires, since the button was bound to this fragment.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private void setupTextDetails(View view) {
        mTextDetails = (TextView) view.findViewById(R.id.text_details);
    }

    /**
     * Only reacts when the token becomes null. In MainActivity that hides the spinner, logs out of
     * Facebook and wipes every preference, including "stat".
     */
    private void setupTokenTracker() {
        mTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                if (currentAccessToken != null) {
                    ExtraClass.console("facebook currentToken => " + currentAccessToken.toString());

                } else {

                    if (getActivity().getComponentName().getShortClassName().equalsIgnoreCase(".MainActivity")) {
                        ProgressBar progressBar = (ProgressBar) getActivity().findViewById(R.id.FBProgressBar);
                        ExtraClass.gone(progressBar);
                        LoginManager.getInstance().logOut();
                        // "stat" is blanked first, then clearAllPref removes all stored values, so
                        // the next onResume finds no token and does nothing further.
                        ExtraClass.storeStringPref("stat", "", getContext(), 0);
                        ExtraClass.clearAllPref(getContext(), 0);
                    }
                }
            }
        };
    }

    /**
     * The profile tracker is started and stopped with the token tracker, but its change handler is
     * empty.
     */
    private void setupProfileTracker() {
        mProfileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {

            }
        };
    }

    /**
     * setFragment makes the login result come back through this fragment's onActivityResult rather
     * than the activity's.
     */
    private void setupLoginButton(View view) {
        LoginButton mButtonLogin = (LoginButton) view.findViewById(R.id.login_button);
        mButtonLogin.setPadding(25, 20, 25, 20);
        mButtonLogin.setFragment(this);
        // These read permissions decide what the Graph request returns: user_friends for the
        // friends list and email for the email field.
        mButtonLogin.setReadPermissions(Arrays.asList("public_profile", "user_friends", "email"));
        mButtonLogin.registerCallback(mCallbackManager, mFacebookCallback);
    }

    /**
     * Returns "Welcome " plus the profile name, or an empty string when the profile is null.
     */
    private String constructWelcomeMessage(Profile profile) {
        StringBuffer stringBuffer = new StringBuffer();
        if (profile != null) {
            stringBuffer.append("Welcome " + profile.getName());
        }
        return stringBuffer.toString();
    }

    /**
     * Builds the request only from preferences, so it needs the profile saved beforehand by the
     * Graph callback; missing keys are sent as whatever getStringPref returns for them. It also
     * sets MainActivity.id from the stored id before posting.
     */
    public void fb(RequestParams requestParams) {
        String fbid = ExtraClass.getStringPref("fbid", getContext(), 0);
        String fblink = ExtraClass.getStringPref("fblink", getContext(), 0);
        String fbname = ExtraClass.getStringPref("name", getContext(), 0);
        String fbemail = ExtraClass.getStringPref("mail", getContext(), 0);
        String fbgender = ExtraClass.getStringPref("gender", getContext(), 0);
        String fbcover = ExtraClass.getStringPref("fbcover", getContext(), 0);
        String fbpicture = ExtraClass.getStringPref("propiclink", getContext(), 0);
        String fbage = ExtraClass.getStringPref("fbage", getContext(), 0);
        String fbverified = ExtraClass.getStringPref("fbverified", getContext(), 0);
        String fbaccesstoken = ExtraClass.getStringPref("fbaccesstoken", getContext(), 0);
        String gcm = ExtraClass.getStringPref("registration_id", getContext(), 0);

        RequestParams FBrequestParams = new RequestParams();
        FBrequestParams.put("id", fbid);
        MainActivity.id = fbid;
        FBrequestParams.put("fbname", fbname);
        FBrequestParams.put("fblink", fblink);
        FBrequestParams.put("fbgender", fbgender);
        FBrequestParams.put("fbpicture", fbpicture);
        FBrequestParams.put("fbcover", fbcover);
        FBrequestParams.put("fbage", fbage);
        FBrequestParams.put("fbverified", fbverified);
        FBrequestParams.put("mail", fbemail);
        FBrequestParams.put("token", fbaccesstoken);
        FBrequestParams.put("gcm", gcm);

        AsyncHttpClient client = new AsyncHttpClient();
        // The POST runs asynchronously. Its handlers call getActivity and getContext later, so
        // they expect the fragment to still be attached when the reply arrives.
        client.post("https://login.example/android/fblogin.php", FBrequestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                ExtraClass.console("facebook => login response received");
                // The reply must be a JSON object with an "exists" field. A body that does not
                // parse, or lacks a field read below, lands in the catch and only prints the stack
                // trace.
                String data = ExtraClass.byte2string(response);

                try {
                    JSONObject jsonObject = new JSONObject(data);

                    String fbexists = jsonObject.getString("exists");
                    // Only the string "true", compared case-insensitively, counts as an existing
                    // account. Any other value leads to the signup branch.
                    if (fbexists.equalsIgnoreCase("true")) {
                        String name = jsonObject.getString("name");
                        String mail = jsonObject.getString("mail");
                        String pass = jsonObject.getString("pass");
                        String gender = jsonObject.getString("gender");
                        String latitude = jsonObject.getString("lat");
                        String longitude = jsonObject.getString("long");
                        String propiclink = jsonObject.getString("propiclink");
                        String interest = jsonObject.getString("interest");

                        // Server-issued jid and jpass are stored with the profile fields. "stat"
                        // becomes "login", so later onResume calls take the fb login path again.
                        ExtraClass.storeStringPref("jid", jsonObject.getString("jid"), getContext(), 0);
                        ExtraClass.storeStringPref("jpass", jsonObject.getString("jpass"), getContext(), 0);
                        ExtraClass.storeStringPref("stat", "login", getContext(), 0);
                        ExtraClass.storeStringPref("name", name, getContext(), 0);
                        ExtraClass.storeStringPref("mail", mail, getContext(), 0);
                        ExtraClass.storeStringPref("gender", gender, getContext(), 0);
                        ExtraClass.storeStringPref("latitude", latitude, getContext(), 0);
                        ExtraClass.storeStringPref("longitude", longitude, getContext(), 0);
                        ExtraClass.storeStringPref("propiclink", propiclink, getContext(), 0);
                        ExtraClass.storeStringPref("interest", interest, getContext(), 0);

                        // Mirrors the server values into MainActivity's static fields, so the
                        // restarted MainActivity can read them without going back to preferences.
                        MainActivity.name = name;
                        MainActivity.email = mail;
                        MainActivity.password = pass;
                        MainActivity.gender = gender;
                        MainActivity.LATITUDE = latitude;
                        MainActivity.LONGITUDE = longitude;

                        ExtraClass.welcomePosts(getActivity());
                        ExtraClass.storeStringPref("stat", "login", getContext(), 0);
                        MainActivity.userStat = "login";

                        // Starts a new MainActivity and finishes the current one, which re-runs
                        // the whole lifecycle with the login state now stored.
                        startActivity(new Intent(getContext(), MainActivity.class));
                        getActivity().finish();

                    } else {
                        // Marking "fbsignup" makes onResume take the signup path next time.
                        // Location detection then starts the same way as in onResume.
                        ExtraClass.storeStringPref("stat", "fbsignup", getContext(), 0);
                        MainActivity.userStat = "fbsignup";

                        if (ExtraClass.googleServiceCheck(getActivity()) != ConnectionResult.SUCCESS) {
                            ExtraClass.DialogOkNo(getActivity(), "Problem detecting location", "It may take long time to detect your location. Update Google Play Service for better performance.", 0);
                            ExtraClass gps = new ExtraClass();
                            gps.NativeGPS(getActivity(), false);
                        } else {
                            Intent mapIntent = new Intent(getContext(), MapActivity.class);
                            mapIntent.putExtra("reference", "fblogin");
                            startActivity(mapIntent);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Any HTTP failure only shows a connection dialog. Stored state and the progress bar
            // are left as they were.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                ExtraClass.makeTextDialog(getActivity(), "Network Problem", "Please check internet connection.");
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }
        });
    }
}
