/*
 * Launch screen that loads the saved user and location values from preferences into static fields,
 * decides where to send the user, and hosts the login form. onCreate reads preferences and records
 * the installed version. It saves any pushed post carried in the intent extras, then does one of
 * three things: forwards a logged-in user to the activity named by the "notificationtype" extra,
 * shows the login layout, or shows the update layout when the stored version differs from the
 * installed one. tryLogin posts the credentials; on a "stat" other than "0" it writes the returned
 * profile to preferences and to the static fields, then opens the home screen.
 */
package com.galmevex.galmevex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Public static fields filled from preferences in onCreate and partly refreshed by a
     * successful login; being static, they keep the values last loaded after this activity is
     * gone.
     */
    public static String id, name, email, gender,userStat;
    public static  String password, GCMRegID, PostalCode,LocalArea,RoadName,Admin,SubAdmin,SubRoadName,WideArea;
    public static String City,CountryCode,MapPhone, MapUrl, Country,Thoroughfare;
    public static String LATITUDE, LONGITUDE,jid,jpass,CLOSEGROUPMAP;
    /**
     * Installed version name and the version saved in preferences; both stay "0" until onCreate
     * reads them, and comparing them chooses between normal routing and the update layout.
     */
    public String appVersion="0",storedVersion="0";
    /**
     * Toggled by showlogins; true means the next tap shows the login options and sets the caption
     * to the create-account text.
     */
    public boolean loginState=true;

    /**
     * Request code tested in onRequestPermissionsResult.
     */
    public static final int PERMISSION_REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The Facebook SDK is initialised before app events are activated, because the logger
        // relies on the initialised SDK.
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);

        ExtraClass.googleAnalytics(this, "loginpage","launch");
        ExtraClass.GreenStatusBar(this);
        // userStat is read early because the routing below and onResume both compare it with
        // "login".
        userStat=ExtraClass.getStringPref("stat",getApplicationContext(),0);
        ExtraClass.checkPlayServices(this,false);

        ExtraClass ec=new ExtraClass();
        ec.NativeGPS(getApplicationContext(),false);





        // Location permission is requested only when neither fine nor coarse location is granted;
        // both rationale branches send the same fine-location request.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.ACCESS_FINE_LOCATION)) {

                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                        0);
            } else {

                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                        0);
            }
        }

        GoogleApiClass locationObj = new GoogleApiClass(MainActivity.this);
        locationObj.initialize();


        // Each call reads a saved string with mode 0 into the matching static field; keys such as
        // "mail" and "latitude" must match the keys tryLogin writes.
        id=ExtraClass.getStringPref("id",getApplicationContext(),0);
        name=ExtraClass.getStringPref("name",getApplicationContext(),0);
        email=ExtraClass.getStringPref("mail",getApplicationContext(),0);
        password= ExtraClass.getStringPref("password",getApplicationContext(),0);
        gender=ExtraClass.getStringPref("gender",getApplicationContext(),0);
        GCMRegID=ExtraClass.getStringPref("registration_id",getApplicationContext(),0);

        RoadName=ExtraClass.getStringPref("RoadName",getApplicationContext(),0);
        LocalArea=ExtraClass.getStringPref("LocalArea",getApplicationContext(),0);
        City=ExtraClass.getStringPref("City",getApplicationContext(),0);
        CountryCode=ExtraClass.getStringPref("CountryCode",getApplicationContext(),0);
        PostalCode=ExtraClass.getStringPref("PostalCode",getApplicationContext(),0);
        Admin=ExtraClass.getStringPref("Admin",getApplicationContext(),0);
        SubAdmin=ExtraClass.getStringPref("SubAdmin",getApplicationContext(),0);
        SubRoadName=ExtraClass.getStringPref("SubRoadName",getApplicationContext(),0);
        WideArea=ExtraClass.getStringPref("WideArea",getApplicationContext(),0);


        MapPhone = ExtraClass.getStringPref("MapPhone",getApplicationContext(),0);
        MapUrl = ExtraClass.getStringPref("MapUrl",getApplicationContext(),0);
        Country = ExtraClass.getStringPref("Country",getApplicationContext(),0);
        Thoroughfare = ExtraClass.getStringPref("Thoroughfare",getApplicationContext(),0);

        // Coordinates are kept as strings; a successful login overwrites them with the server's
        // "lat" and "long".
        LATITUDE=ExtraClass.getStringPref("latitude",getApplicationContext(),0);
        LONGITUDE=ExtraClass.getStringPref("longitude",getApplicationContext(),0);


        jid=ExtraClass.getStringPref("jid",getApplicationContext(),0);
        jpass=ExtraClass.getStringPref("jpass",getApplicationContext(),0);

        CLOSEGROUPMAP=ExtraClass.getStringPref("closegroupmap",getApplicationContext(),0);


        // Get Current Version Name
        try {
            // versionName comes from the package info; if the lookup fails, appVersion keeps its
            // default "0".
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(),0);
            appVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        storedVersion=ExtraClass.getStringPref("versioncode",getApplicationContext(),0);
        // The stored version is raised when it is empty or numerically lower; the empty check runs
        // first, so parseDouble never sees an empty string. Example: stored "1.2", installed "1.3"
        // stores "1.3" and routing proceeds; stored "1.4", installed "1.3" keeps "1.4", so the
        // versions differ and the update layout is shown.
        if(storedVersion.isEmpty() || Double.parseDouble(storedVersion)<Double.parseDouble(appVersion))
        {
            ExtraClass.storeStringPref("versioncode",appVersion,getApplicationContext(),0);
            storedVersion=appVersion;
        }

        Bundle extras= getIntent().getExtras();

        // Defaults to "home", so a logged-in user with no "notificationtype" extra ends up in
        // viewHomePage.
        String tabtype="home";

        if (extras!=null)
            if(extras.getString("notificationtype")!=null)
                tabtype=extras.getString("notificationtype");

        // A "mid" extra marks a pushed post; it is inserted into the local database before
        // routing, so it is saved whichever screen opens next.
        if (extras!=null)
            if(extras.getString("mid")!=null)
            {
                console("extras => "+extras.toString()+" name => "+extras.getString("name"));

                String user = extras.getString("id");
                String name = extras.getString("name");
                String picture = extras.getString("pic");
                String text = extras.getString("post");
                String stat = extras.getString("img");
                String mid=  extras.getString("mid");
                // Seconds since the epoch, e.g. 1500000000123 ms / 1000 gives 1500000000.
                long date=System.currentTimeMillis()/1000L;

                // The database is opened and closed around this single insert.
                MyDatabase myDB = new MyDatabase(this);
                myDB.open();
                myDB.insertPost(user, name, picture, text, stat,String.valueOf(date),mid);
                myDB.close();
            }


        // Routing runs only when the versions match; after the adjustment above, they differ only
        // when the stored version is numerically higher than the installed one.
        if (appVersion.equalsIgnoreCase(storedVersion) || storedVersion.isEmpty()) {

            // Notification types map, inbox and userlist open their own activities, while
            // notification and connection open HomeActivity with the type passed on. Anything else
            // goes to viewHomePage, the only branch here that finishes this activity.
            if (userStat.equalsIgnoreCase("login")) {
                console("MainActivity intent : "+tabtype);

                if (tabtype.equalsIgnoreCase("map"))
                    startActivity(new Intent(MainActivity.this, MapActivity.class));
                else if (tabtype.equalsIgnoreCase("inbox")) {
                    // The chat partner comes from the same "id", "name" and "pic" extras that the
                    // push delivered.
                    Intent chatKaBhej=new Intent(MainActivity.this, ChatActivity.class);
                    chatKaBhej.putExtra("id",extras.getString("id"));
                    chatKaBhej.putExtra("name",extras.getString("name"));
                    chatKaBhej.putExtra("pic",extras.getString("pic"));
                    startActivity(chatKaBhej);
                }else if(tabtype.equalsIgnoreCase("userlist"))
                    startActivity(new Intent(MainActivity.this, UserlistActivity.class));
                else
                {
                    if(tabtype.equalsIgnoreCase("notification") || tabtype.equalsIgnoreCase("connection")) {
                        Intent fragmentToHome=new Intent(MainActivity.this, HomeActivity.class);
                        fragmentToHome.putExtra("notificationtype",tabtype);
                        startActivity(fragmentToHome);
                    }else
                        viewHomePage();
                }
            } else {
                // Both branches show the same login layout with the action bar hidden and hand the
                // email field to ExtraClass.setEmail.
                if (jid.length() < 1 && jpass.length()<1) {
                    setContentView(R.layout.activity_main);
                    getSupportActionBar().hide();
                    EditText emailEdit = (EditText) findViewById(R.id.email);
                    ExtraClass.setEmail(getApplicationContext(), emailEdit);
                } else {
                    setContentView(R.layout.activity_main);
                    getSupportActionBar().hide();
                    EditText emailEdit = (EditText) findViewById(R.id.email);
                    ExtraClass.setEmail(getApplicationContext(), emailEdit);
                }
            }
        }else{
            // Shown when the versions differ; updateApp is the view handler that calls
            // ExtraClass.checkAppUpdate.
            setContentView(R.layout.activity_update);
            ActionBar actionBar = getSupportActionBar();
            actionBar.hide();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The first grant result is checked, but neither outcome takes any action.
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {

                }
                break;
        }
    }


    /**
     * Click handler for login: it registers for GCM, checks the email format and a password length
     * of 2 to 50, then posts mail, pass and the stored registration id. A one-character password
     * gets a field error and no request is sent.
     */
    public void tryLogin(View view)
    {
        ExtraClass.GCMRegister(this);
        Log.v("Event","Login");

        final EditText emailinp=(EditText)findViewById(R.id.email);
        final EditText passinp=(EditText)findViewById(R.id.password);


        final String mail=emailinp.getText().toString();
        final String pass=passinp.getText().toString();



        if(!ExtraClass.isMailValid(mail))
        {
            emailinp.setError("Email is invalid");
        }else if(pass.length() < 2 || pass.length() > 50) {
            passinp.setError("Password length 2-50");
        }else{

            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            params.put("mail",mail);
            params.put("pass",pass);
            params.put("gcm", ExtraClass.getStringPref("registration_id",getApplicationContext(),0));

            // onStart shows the progress view; every failure path hides it again, while the
            // success path leaves it up as the app moves to the home screen.
            client.post("https://backend.example/android/login.php", params, new AsyncHttpResponseHandler() {
                @Override
                public void onRetry(int retryNo) {

                }

                @Override
                public void onStart() {
                    ExtraClass.visible(findViewById(R.id.loginProgress));
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    // called when response HTTP status is "200 OK"
                    String data = ExtraClass.byte2string(response);
                    try
                    {
                        String stat, uid, name, mail, pass, gender, latitude, longitude, profilePic, interest;
                        JSONObject jsonobj= new JSONObject(data);
                        // A "stat" of "0" means the credentials were rejected; any other value
                        // counts as success and is also stored under "tag".
                        stat=jsonobj.getString("stat");
                        if(stat.equalsIgnoreCase("0")) {
                            ExtraClass.makeToast("Wrong email or password", getBaseContext());
                            ExtraClass.gone(findViewById(R.id.loginProgress));
                        }
                        else
                        {
                            // All nine fields are read before anything is written, so if one of
                            // them is missing the JSONException lands in the catch and preferences
                            // stay untouched.
                            uid=jsonobj.getString("uid");
                            name=jsonobj.getString("name");
                            mail=jsonobj.getString("mail");
                            pass=jsonobj.getString("pass");
                            gender=jsonobj.getString("gender");
                            latitude=jsonobj.getString("lat");
                            longitude=jsonobj.getString("long");
                            profilePic=jsonobj.getString("propiclink");
                            interest=jsonobj.getString("interest");



                            ExtraClass.storeStringPref("jid",jsonobj.getString("jid"),getApplicationContext(),0);
                            ExtraClass.storeStringPref("jpass",jsonobj.getString("jpass"),getApplicationContext(),0);

                            // Storing "login" under "stat" is what lets onCreate and onResume skip
                            // the login form on later launches.
                            ExtraClass.storeStringPref("stat","login",getApplicationContext(),0);
                            ExtraClass.storeStringPref("tag",stat,getApplicationContext(),0);
                            ExtraClass.storeStringPref("id",uid,getApplicationContext(),0);
                            id=uid;
                            ExtraClass.storeStringPref("name",name,getApplicationContext(),0);
                            ExtraClass.storeStringPref("mail",mail,getApplicationContext(),0);
                            ExtraClass.storeStringPref("gender",gender,getApplicationContext(),0);
                            ExtraClass.storeStringPref("latitude",latitude,getApplicationContext(),0);
                            ExtraClass.storeStringPref("longitude",longitude,getApplicationContext(),0);
                            ExtraClass.storeStringPref("propiclink",profilePic,getApplicationContext(),0);
                            ExtraClass.storeStringPref("interest",interest,getApplicationContext(),0);

                            // The static fields are updated as well, because onCreate loaded them
                            // before the login happened.
                            MainActivity.name=name;
                            email=mail;
                            MainActivity.password=pass;
                            MainActivity.gender=gender;
                            MainActivity.LATITUDE=latitude;
                            MainActivity.LONGITUDE=longitude;
                            MainActivity.userStat="login";

                            // welcomePosts runs before viewHomePage, which finishes this activity.
                            ExtraClass.welcomePosts(MainActivity.this);
                            viewHomePage();

                        }

                    }catch (JSONException e)
                    {
                        ExtraClass.makeToast("Something went wrong.", getApplicationContext());
                        ExtraClass.gone(findViewById(R.id.loginProgress));
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    // called when the request fails
                    ExtraClass.makeToast("Something went wrong." + getString(R.string.netfail), getBaseContext());
                    ExtraClass.gone(findViewById(R.id.loginProgress));
                }
            });
        }
    }





    /**
     * Alternates between showing and hiding the login options and swaps the caption; ORing the
     * underline flag on every tap has no extra effect after the first.
     */
    public void showlogins(View view)
    {
        LinearLayout li=(LinearLayout)findViewById(R.id.loginoptions);
        TextView logincreate=(TextView)findViewById(R.id.loginorcreate);
        logincreate.setPaintFlags(logincreate.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        if(loginState) {

            ExtraClass.visible(li);
            loginState=false;

            logincreate.setText(getString(R.string.create_account));

        }else
        {
            ExtraClass.gone(li);
            loginState=true;

            logincreate.setText(getString(R.string.already_account));
        }
    }


    /**
     * finish removes this activity, so pressing back does not return to the login screen.
     */
    public void viewHomePage(){
        Intent obj = new Intent(this, HomeActivity.class);
        startActivity(obj);
        finish();
    }


    /**
     * Unlike viewHomePage, this keeps the login screen on the back stack.
     */
    public void signup (View view)
    {

        Intent obj = new Intent(this, SignupActivity.class);
        startActivity(obj);
    }


    @Override
    public void onPause() {
        super.onPause();
        Log.v("life", "Paused");
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the menu has no items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without doing anything.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void console(String message)
    {
        Log.d("myapp", message);
    }




    /**
     * Builds and shows the password-recovery dialog for id 0; any other id returns null. The
     * returned dialog is already showing.
     */
    public Dialog homeDialogs(int id)
    {

        AlertDialog dialog = null;

        switch(id) {

            case 0:

                AlertDialog.Builder builderMail = new AlertDialog.Builder(this);


                builderMail.setTitle(R.string.forgotpassword);


                final EditText editTextMail = new EditText(this);
                editTextMail.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                editTextMail.setPadding(50,50,50,50);
                editTextMail.setHint(R.string.mailrecover);

                // The id lets the OK handler find this field through the dialog.
                editTextMail.setId(R.id.sendmail);
                builderMail.setView(editTextMail);



                builderMail.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // User clicked OK button
                        EditText editTxt =(EditText)((Dialog) dialog).findViewById(R.id.sendmail);
                        String mail=editTxt.getText().toString();
                        console(mail);

                        // The params are built before validation but sent only when the mail is
                        // valid; on an invalid mail the error is shown and the positive button
                        // still dismisses the dialog.
                        RequestParams params = new RequestParams();
                        params.put("mail", mail);

                        if(!ExtraClass.isMailValid(mail))
                        {
                            ExtraClass.makeToast("Mail invalid",getBaseContext());
                            editTxt.setError("Mail invalid");
                        }else {

                            AsyncHttpClient client = new AsyncHttpClient();
                            client.post("https://backend.example/android/recover.php", params, new AsyncHttpResponseHandler() {
                                @Override
                                public void onRetry(int retryNo) {

                                }

                                @Override
                                public void onStart() {
                                    // The toast appears when the request starts, not when it
                                    // succeeds; a successful response is only logged.
                                    ExtraClass.makeToast((String)getText(R.string.inbox),getBaseContext());
                                }

                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                    // called when response HTTP status is "200 OK"
                                    console(ExtraClass.byte2string(response));
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                    ExtraClass.makeToast("Something went wrong." + getString(R.string.netfail), getBaseContext());
                                }
                            });
                        }
                    }
                });
                builderMail.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                });

                dialog = builderMail.show();


                break;
            default:
                dialog = null;
        }

        return dialog;
    }

    public void passRecover (View view)
    {
        console("Recovery");

        homeDialogs(0);
    }


    @Override
    public void onResume() {
        super.onResume();

        //Facebook
        AppEventsLogger.activateApp(this);

        // onResume also runs right after onCreate, so a logged-in user with matching versions
        // never stays on this screen after being routed.
        if(userStat.equalsIgnoreCase("login"))
            if(storedVersion.equalsIgnoreCase(appVersion))
                finish();


        // GCM registration is repeated on every resume, not only at login.
        ExtraClass.GCMRegister(this);
    }



    public void updateApp (View view)
    {
        ExtraClass.checkAppUpdate(this);
    }
}
