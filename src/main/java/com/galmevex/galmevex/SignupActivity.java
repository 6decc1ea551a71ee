/*
 * Collects a new user's name, email, password and gender, checks them, and posts them with the
 * stored location and device details to the signup endpoint. onCreate and onResume start location
 * lookups whose results are read back from shared preferences. createAccount builds the request
 * from those preferences and calls sendSignupAjax only when every check passes. A successful
 * response stores the login state and user id in preferences and in MainActivity's static fields,
 * then opens HomeActivity and finishes this screen. A receiver for the "ToActivity" action is
 * registered in onCreate and unregistered in onDestroy.
 */
package com.galmevex.galmevex;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;

import com.google.android.gms.common.ConnectionResult;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class SignupActivity extends AppCompatActivity {

    private EditText signupname,createMail,createPass;
    /**
     * Filled from the text fields by createAccount and then copied into MainActivity's static
     * fields.
     */
    String namevalue,mailvalue,passvalue;
    private ProgressBar signupdate;

    /**
     * gender stays "" until a radio button is checked, which is what the gender check in
     * createAccount tests; phonenumber stays null unless READ_SMS was already granted when
     * createAccount ran.
     */
    String gender = "",phonenumber;

    /**
     * This screen listens on the "ToActivity" action and broadcasts "ToService" at the start of
     * each createAccount call.
     */
    private static final String ACTION_STRING_ACTIVITY = "ToActivity";
    private static final String ACTION_STRING_SERVICE = "ToService";

    /**
     * onReceive is empty, so broadcasts arriving on "ToActivity" change nothing on this screen.
     */
    private BroadcastReceiver activityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }; // Inner class end

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_signup);

        ExtraClass.GreenStatusBar(SignupActivity.this);

        // The location prompt appears only while neither coordinate is known. With Play services
        // available, the Google API client shows its GPS dialog; otherwise a yes/no dialog asks
        // the user to turn GPS on.
        if (GoogleApiClass.LATITUDE.length() < 1 && GoogleApiClass.LONGITUDE.length() < 1) {
            if(ExtraClass.googleServiceCheck(getApplicationContext()) ==ConnectionResult.SUCCESS) {
                GoogleApiClass ga= new GoogleApiClass(SignupActivity.this);
                ga.enableGPSDialog(SignupActivity.this);

            } else {
                ExtraClass.DialogOkNo(SignupActivity.this, getString(R.string.turnongps), getString(R.string.gpswait), 1);

            }

        }
        // Must stay paired with the unregisterReceiver call in onDestroy, since unregistering a
        // receiver that was never registered throws.
        if(activityReceiver!=null){
            IntentFilter filter = new IntentFilter(ACTION_STRING_ACTIVITY);
            registerReceiver(activityReceiver, filter);}

        ExtraClass.setEmail(getApplicationContext(),(EditText) findViewById(R.id.creatmail));

    } //oncreate end

    /**
     * Only a checked button changes the value, so the last checked choice is kept in both the
     * field and the "gender" preference.
     */
    public void onRadioButtonClicked(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();

        // Check which radio button was clicked
        switch(view.getId()) {
            case R.id.radioMale:
                if (checked){
                    gender = "male";
                    ExtraClass.storeStringPref("gender", gender, getApplicationContext(),0);
                }
                break;
            case R.id.radioFemale:
                if (checked){
                    gender = "female";
                    ExtraClass.storeStringPref("gender", gender, getApplicationContext(),0);
                }
                break;
        }
    }


    /**
     * Takes its steps in this order: broadcast, restart location lookups, read the fields, read
     * the stored location, build the request, then validate. Only input that passes every check is
     * sent.
     */
    public void createAccount(View theview) {

        sendBroadcast();

        ExtraClass gpsData = new ExtraClass();
        // Restarts both location sources; the preference reads below use whatever values are
        // stored at this moment.
        gpsData.NativeGPS(getApplicationContext(), false);
        GoogleApiClass gpsService = new GoogleApiClass(SignupActivity.this);gpsService.initialize();

        signupname = (EditText) findViewById(R.id.fullname);
        createMail = (EditText) findViewById(R.id.creatmail);
        createPass = (EditText) findViewById(R.id.createpass);
        namevalue = signupname.getText().toString();
        mailvalue = createMail.getText().toString();
        passvalue = createPass.getText().toString();

        // Name and mail are saved before validation, so rejected input is stored as well.
        ExtraClass.storeStringPref("name", namevalue, getApplicationContext(),0);
        ExtraClass.storeStringPref("mail", mailvalue, getApplicationContext(),0);

        // The phone number is read only when READ_SMS is already granted. Otherwise no permission
        // is requested, because the rationale branch is empty, and phonenumber keeps its previous
        // value, which is null on the first call.
        int permissionCheck = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.READ_SMS);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_SMS)){
            }
        } else {
            phonenumber  = ExtraClass.getPhoneNumber(SignupActivity.this);
            ExtraClass.storeStringPref("phonenumber", phonenumber, getApplicationContext(),0);
        }


        String LocalArea = ExtraClass.getStringPref("LocalArea",getApplicationContext(),0);
        String City = ExtraClass.getStringPref("City",getApplicationContext(),0);
        String CountryCode = ExtraClass.getStringPref("CountryCode",getApplicationContext(),0);
        String PostalCode = ExtraClass.getStringPref("PostalCode",getApplicationContext(),0);
        String Admin = ExtraClass.getStringPref("Admin",getApplicationContext(),0);
        String SubAdmin = ExtraClass.getStringPref("SubAdmin",getApplicationContext(),0);
        String SubRoadName = ExtraClass.getStringPref("SubRoadName",getApplicationContext(),0);
        String WideArea = ExtraClass.getStringPref("WideArea",getApplicationContext(),0);
        String MapPhone = ExtraClass.getStringPref("MapPhone",getApplicationContext(),0);
        String MapUrl = ExtraClass.getStringPref("MapUrl",getApplicationContext(),0);
        String Country = ExtraClass.getStringPref("Country",getApplicationContext(),0);
        String RoadName = ExtraClass.getStringPref("RoadName",getApplicationContext(),0);
        String Thoroughfare = ExtraClass.getStringPref("Thoroughfare",getApplicationContext(),0);

        String LATITUDE = ExtraClass.getStringPref("latitude",getApplicationContext(),0);
        String LONGITUDE = ExtraClass.getStringPref("longitude",getApplicationContext(),0);

        // MainActivity's coordinates are overwritten from preferences even when validation later
        // rejects the input.
        MainActivity.LATITUDE = LATITUDE;
        MainActivity.LONGITUDE = LONGITUDE;

        // The server receives the places in this fixed order: 0 LocalArea, 1 City, 2 Admin, 3
        // SubAdmin, 4 RoadName, 5 SubRoadName, 6 Country, 7 WideArea.
        ArrayList<String> postArray = new ArrayList<>();

        postArray.add(0,LocalArea);
        postArray.add(1,City);
        postArray.add(2,Admin);
        postArray.add(3,SubAdmin);
        postArray.add(4,RoadName);
        postArray.add(5,SubRoadName);
        postArray.add(6,Country);
        postArray.add(7,WideArea);

        RequestParams signupParams = new RequestParams();
        signupParams.put("name", namevalue);
        signupParams.put("mail", mailvalue);
        signupParams.put("pass", passvalue);
        signupParams.put("gender", gender);
        signupParams.put("phone", phonenumber);
        // "gcm" carries the stored "registration_id" preference, which the GCM registration
        // started in onResume is expected to fill.
        signupParams.put("gcm", ExtraClass.getStringPref("registration_id", getApplicationContext(), 0));
        signupParams.put("places", postArray);

        signupParams.put("admin", Admin);
        signupParams.put("subadmin", SubAdmin);
        signupParams.put("road", RoadName);
        signupParams.put("local", LocalArea);
        signupParams.put("country", Country);
        signupParams.put("countrycode", CountryCode);
        signupParams.put("city", City);
        signupParams.put("postal", PostalCode);
        signupParams.put("subroad", SubRoadName);
        signupParams.put("mapphone", MapPhone);
        signupParams.put("mapurl", MapUrl);
        signupParams.put("widearea", WideArea);
        signupParams.put("thoroughfare", Thoroughfare);
        signupParams.put("lat", LATITUDE);
        signupParams.put("long", LONGITUDE);

        console(gender + namevalue + mailvalue);

        // These static fields are set before the checks below, so rejected values are copied too.
        MainActivity.name = namevalue;
        MainActivity.password = passvalue;
        MainActivity.email = mailvalue;
        MainActivity.gender = gender;

        if (namevalue.length() < 2 || namevalue.length() > 50) {
            ExtraClass.makeToast("Name length 2-50", getBaseContext());
            signupname.setError("Name length 2-50");
        } else if (mailvalue.length() < 2 || mailvalue.length() > 50) {
            ExtraClass.makeToast("Email length 2-50", getBaseContext());
            createMail.setError("Email length 2-50");
        } else if (passvalue.length() < 4 || passvalue.length() > 50) {
            ExtraClass.makeToast("Password length 4-50", getBaseContext());
            createPass.setError("Password length 4-50");
        }
        else if (!ExtraClass.isMailValid(mailvalue)) {
            ExtraClass.makeToast("Mail invalid", getBaseContext());
            createMail.setError("Mail invalid");
        }
        else if (gender.length()<1){

            ExtraClass.makeToast("Please select gender", getBaseContext());
        }
        else if(GoogleApiClass.LATITUDE.length() < 1 && GoogleApiClass.LONGITUDE.length() < 1){

            if(ExtraClass.googleServiceCheck(getApplicationContext()) !=ConnectionResult.SUCCESS) {
                ExtraClass.DialogOkNo(SignupActivity.this, "Problem detecting location", "It may take long time to detect your location. Update Google Play Service for better performance.", 0);

                ExtraClass gps = new ExtraClass();
                gps.NativeGPS(getApplicationContext(), false);
            } else {
                Intent intent = new Intent(SignupActivity.this, MapActivity.class);
                startActivity(intent);

            }
        }
        else {
            sendSignupAjax(signupParams);
        }



    }


    /**
     * Posts the prepared parameters and drives the progress bar. It is shown on start and on each
     * retry, and hidden once success or failure has been handled.
     */
    public void sendSignupAjax(RequestParams signupParams) {
        console("Ajax signup");
        signupdate = (ProgressBar)findViewById(R.id.signupdate);
        AsyncHttpClient client = new AsyncHttpClient();

        client.post("https://api.example/android/signup.php", signupParams, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // called before request is started
                signupdate.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // called when response HTTP status is "200 OK"
                String responseString = ExtraClass.byte2string(response);
                ExtraClass.console(String.valueOf(ExtraClass.isJsonObjectValid(responseString)));

                // Read data
                JSONObject signup;

                try {
                    signup = new JSONObject(responseString);

                    // An "error" value equal to "mail", in any letter case, means the address is
                    // taken. Any other value is treated as the new user's id and logs the user in.
                    if(signup.getString("error") !=null && signup.getString("error").equalsIgnoreCase("mail")) {
                        ExtraClass.DialogOk(SignupActivity.this,"Alert","This email is in use.");
                    } else if(signup.getString("error") !=null) {
                        // "error" carries the new user id on success
                        ExtraClass.storeStringPref("stat", "login", getApplicationContext(),0);
                        ExtraClass.storeStringPref("id", signup.getString("error"), getApplicationContext(),0);
                        MainActivity.id = signup.getString("error");
                        MainActivity.userStat = "login";
                        // finish() inside viewHomePage does not stop this callback, so jid and
                        // jpass are still stored afterwards. A missing "jid" or "jpass" key throws
                        // after navigation and ends in the toast below.
                        viewHomePage();

                        console("JID => "+signup.getString("jid"));
                        ExtraClass.storeStringPref("jid", signup.getString("jid"), getApplicationContext(),0);
                        ExtraClass.storeStringPref("jpass", signup.getString("jpass"), getApplicationContext(),0);

                    }

                } catch (JSONException e) {
                    // Reached when the body is not JSON or lacks "error". The progress bar is
                    // still hidden on the next line.
                    ExtraClass.makeToast("Something went wrong. Please Retry.", getApplicationContext());
                    e.printStackTrace();
                }
                signupdate.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // called when the request fails
                ExtraClass.makeToast("Something went wrong. Please Retry.", getApplicationContext());
                signupdate.setVisibility(View.GONE);
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
                signupdate.setVisibility(View.VISIBLE);
            }
        });

    }

    /**
     * CLEAR_TOP together with finish() means Back from HomeActivity does not return to the signup
     * form.
     */
    public void viewHomePage() {
        ExtraClass.welcomePosts(SignupActivity.this);
        Intent intent = new Intent(SignupActivity.this, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Debug output under the "myapp" log tag.
     */
    public void console(String msg) {
        Log.d("myapp", msg);
    }


    /**
     * Returns true without inflating any menu resource.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in onCreate.
        unregisterReceiver(activityReceiver); //stop receiver on application close

    }

    /**
     * This no-argument overload wraps the inherited sendBroadcast(Intent) and sends an intent with
     * only the "ToService" action set.
     */
    private void sendBroadcast() {
        Intent new_intent = new Intent();
        new_intent.setAction(ACTION_STRING_SERVICE); //action: "ToService"
        sendBroadcast(new_intent);
    }

    /**
     * Every resume restarts both location sources and GCM registration, so returning from
     * MapActivity or the GPS settings triggers another lookup.
     */
    @Override
    public void onResume() {
        super.onResume();

        ExtraClass GetgpsData = new ExtraClass();
        GetgpsData.NativeGPS(getApplicationContext(), false);
        GoogleApiClass gpsService = new GoogleApiClass(SignupActivity.this);gpsService.initialize();
        ExtraClass.GCMRegister(SignupActivity.this);
    }

    public void showTerms(View view) {
        ExtraClass.DialogOk(SignupActivity.this,"Our Terms and Conditions",getString(R.string.conditions));
    }

    /**
     * Uses the same Play services test as createAccount; without the services only the update
     * dialog is shown and MapActivity is not opened.
     */
    public void showmap(View view) {
        if (ExtraClass.googleServiceCheck(getApplicationContext()) != ConnectionResult.SUCCESS)
            ExtraClass.DialogOkNo(SignupActivity.this,"Recommended","Update Google Play Service.",0);
        else {
            Intent intent = new Intent(SignupActivity.this, MapActivity.class);
            startActivity(intent);
        }
    }
}
