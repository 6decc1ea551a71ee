/*
 * Runs a four-tab home screen (posts, connections, alerts, map) and the static helpers that fill
 * those tabs from MyDatabase and draw people on a Google Map. SectionsPagerAdapter makes one
 * PlaceholderFragment per tab. Each list fragment loads a first page and loads more rows when
 * scrolled near the bottom, keeping its paging state in static counters and timestamps. The map
 * tab draws markers from the local connections table and from a JSON array of seven-field records,
 * cached in the "mapuser4" preference or fetched from the server. The activity binds XMPPService
 * from onResume to onPause, and its static handlers store the settings that showSettings displays.
 */
package com.galmevex.galmevex;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Much of the state below is static so that the static loaders, PlaceholderFragment, MessageDialog
 * and other activities can reach it without an activity instance. Static state lives as long as
 * the process, so it keeps its values when the activity is recreated.
 */
public class HomeActivity extends AppCompatActivity {
    private SectionsPagerAdapter mSectionsPagerAdapter;
    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private ViewPager mViewPager;
    private TabLayout tabLayout;
    /**
     * Set by mConnection when the bind completes. It is static so that the static MessageDialog
     * can call methodPubSub. Check mBound before using it, because it keeps its last value after
     * unbinding.
     */
    public static XMPPService mService;
    /**
     * Set to "no" the first time a map marker is clicked. No code here reads it afterwards.
     */
    public static String FIRSTTIME = "yes";
    public FloatingActionButton fab;
    private boolean mapStatus = true;
    private int mapState = 1;
    public Menu customMenu;
    /**
     * Result of ExtraClass.googleServiceCheck, taken in onCreate. 0 is treated as an up-to-date
     * Play Services. Any other value hides the map layout and shows an update prompt on the map
     * tab and the marker menu item.
     */
    public static int CheckPlayService;
    MapFragment mapFragment;
    public static Dialog MapMessagedialog;
    static int counter = 0; //Defining counter for loop
    /**
     * Compared against counter, the running total of post rows read. The posts counter is never
     * reset, so once it reaches this value every later load also passes the check.
     */
    static int INTERVAL = 20; //Number of entries before a more button is added
    static String TIMESTAMP = "10000"; //Stores last timestamp so that we can retrive older post according to it.
    /**
     * Offset for getOldNotifications. LoadLastNotificationsLimit resets it to 0, and each
     * notification row read adds one, so the next query starts after the rows already shown.
     */
    static int NOTIFICATION_COUNTER = 0;
    static String NOTIFICATION_TIMESTAMP = ""; //Last notification time of the Alerts tab, apart from the posts' TIMESTAMP.
    static int CONNECTIONS_COUNTER = 0;
    /**
     * Threshold on CONNECTIONS_COUNTER for the connections more button. The counter is reset on
     * each first-page load, so this check is per load cycle rather than a running total.
     */
    static int CONNECTIONS_INTERVAL = 20;
    static String CONNECTIONS_TIMESTAMP = "";
    /**
     * Set to the current HomeActivity in onCreate. The static loaders, dialogs and fragments use
     * it as their Context, so it must be assigned before any fragment view is created.
     */
    public static AppCompatActivity appCompatActivity;
    public static boolean mBound = false; //Boolean flag which indicates if Service is bound or not
    public static int CURRENT_TAB_INDEX = 0; //Current tab showing in homecreen.
    //Declaring few temporary variables for xmpp map users
    public static ArrayList<String> mapMarkerUserindex = new ArrayList<>();
    /**
     * Filled by xmppMapUsers only, in marker order. Both lists are cleared in onMapReady right
     * before xmppMapUsers runs, because add(XMPP_MAPUSER_NO, ...) needs the index to be at most
     * the current size.
     */
    public static ArrayList<String> mapMarkerUserPhoto = new ArrayList<>();
    /**
     * Maps a Google Maps marker id to the user id of that marker, and the next table maps it to
     * the photo. Every marker added by xmppMapUsers, GenerateMapMarkers or the server reply is put
     * in both tables, so the info-window click can look it up.
     */
    public static Hashtable mapMarkerHashTable = new Hashtable();
    public static Hashtable mapMarkerHashTablePhoto = new Hashtable();
    public static String MAPSMS = "";
    public static String MAPUSERID = "";
    public static String MAPUSERPIC = "";
    /**
     * Raw JSON text of the latest map record array, set by GenerateMapMarkers and by a successful
     * server reply. The marker lookups read the "mapuser4" preference instead of this field.
     */
    public static String MAPDATA = "";
    /**
     * Number of markers xmppMapUsers added, which it resets to 0 on each run. The JSON markers are
     * added after those markers, so getMapUserId, getMapUserPic and getMapProfile subtract this
     * count from a marker number to find the JSON record.
     */
    public static int XMPP_MAPUSER_NO = 0;
    /**
     * "people" makes the next onMapReady skip the cached "mapuser4" data and fetch from the
     * server. A successful reply sets it back to "".
     */
    public static String MAPREFRESH = "";

    //For loading main activity's view in viewpager - start
    public static AppCompatActivity getStaticAppCompatActivity() {
        return appCompatActivity;
    }
    /**
     * Reads the first page of posts and adds each one to rootView's table through
     * HomeAddViewPager, passing SORT along. It is called from the posts fragment with LIMIT "20"
     * and SORT "last".
     */
    public static void LoadLastPostsLimit(String LIMIT,String SORT, final View rootView){
        //Will load some post from db

        Thread loadLastPostsThread = new Thread(new Runnable() {
            public void run() {

                // A new MyDatabase is opened and closed within each call, so no connection is held
                // between loads.
                MyDatabase db = new MyDatabase(Mapp.getStaticAppContext());
                db.open();
                Cursor c = db.getLastPostLimit(LIMIT);

                if (c.moveToFirst()) {
                    do {
                        String uid = c.getString(0);
                        String name = c.getString(1);
                        String pic = c.getString(2);
                        String post = c.getString(3);
                        String img = c.getString(4);
                        String time = c.getString(5);
                        // Overwritten on every row, so after the loop TIMESTAMP holds the time of
                        // the last row the cursor returned. getOldPosts hands that time to
                        // getLastTime to read the next batch. The row order comes from
                        // MyDatabase's query.
                        TIMESTAMP = time;
                        String _id = c.getString(6);
                        ExtraClass.HomeAddViewPager(getStaticAppCompatActivity(), uid, name, pic, post, img, time, _id, SORT, rootView);
                        counter++;
                    } while (c.moveToNext());
                    // The more button is only added after a batch has rows, and only once the
                    // running counter reaches INTERVAL. For example, with the first page of 20
                    // rows, counter goes from 0 to 20 and 20 >= 20 adds the button.
                    if (counter >= INTERVAL) {
                        //Show more button if required
                        Button moreBtn = new Button(Mapp.getStaticAppContext());
                        moreBtn.setText(R.string.button_more);
                        moreBtn.setTextColor(Color.GRAY);
                        moreBtn.setBackgroundColor(Color.WHITE);
                        moreBtn.setOnClickListener(new View.OnClickListener(){
                            public  void onClick(View v){
                                getOldPosts(rootView);
                            }
                        });
                        moreBtn.setVisibility(View.GONE); //Hidden for now
                        final TableLayout homeTable = (TableLayout) rootView.findViewById(R.id.homeTable);
                        homeTable.addView(moreBtn);

                    }

                }
                c.close();
                db.close();

            }
        });
        // run() is called directly rather than start(), so the body runs on the caller's thread
        // and the rows are in the table before this method returns. From onCreateView that is the
        // UI thread, which the view changes need.
        loadLastPostsThread.run();

    }

    /**
     * Loads the next batch of posts after TIMESTAMP and appends them to rootView. It is called by
     * the posts scroll listener near the bottom and by the hidden more button. Each call moves
     * TIMESTAMP on to the last row read, so repeated calls walk further through the posts.
     */
    public static void getOldPosts(final View rootView){

        Thread OldPostsThread = new Thread(new Runnable() {
            public void run() {
                //Show old posts when user scroll down
                MyDatabase db = new MyDatabase(Mapp.getStaticAppContext());
                db.open();
                Cursor c = db.getLastTime(TIMESTAMP);
                // This logs the Cursor object's toString, not its rows.
                ExtraClass.console("home data : " + c.toString());
                if (c.moveToFirst()) {
                    do {
                        String uid = c.getString(0);
                        String name = c.getString(1);
                        String pic = c.getString(2);
                        String post = c.getString(3);
                        String img = c.getString(4);
                        String time = c.getString(5);
                        TIMESTAMP = time;
                        String _id = c.getString(6);
                        // An empty SORT is passed here, unlike the "last" of the first page.
                        ExtraClass.HomeAddViewPager(getStaticAppCompatActivity(), uid, name, pic, post, img, time, _id, "", rootView);
                        counter++;
                    } while (c.moveToNext());
                    // This tests the same running counter as LoadLastPostsLimit, so a hidden
                    // button is appended after each batch once 20 posts have been read in total.
                    if (counter >= INTERVAL) {
                        //Show more button if required
                        Button moreBtn = new Button(Mapp.getStaticAppContext());
                        moreBtn.setText(R.string.button_more);
                        moreBtn.setTextColor(Color.GRAY);
                        moreBtn.setBackgroundColor(Color.WHITE);
                        moreBtn.setOnClickListener(new View.OnClickListener(){
                            public  void onClick(View v){
                                getOldPosts(rootView);
                            }
                        });
                        moreBtn.setVisibility(View.GONE); //Hidden for now
                        final TableLayout homeTable = (TableLayout) rootView.findViewById(R.id.homeTable);
                        homeTable.addView(moreBtn);

                    }
                }
                c.close();
                db.close();

            }
        });
        // Like the first-page loader, this runs synchronously on the caller's thread. From the
        // scroll listener that is the UI thread.
        OldPostsThread.run();
    }
    /**
     * Fills the alerts table with the first LIMIT notifications, called with "30" and "last". Rows
     * go through HomeAdd straight into the homeTable found here. NOTIFICATION_COUNTER is reset so
     * getOldNotifications starts again after this page.
     */
    public static void LoadLastNotificationsLimit(String LIMIT,String SORT, final View rootView){
        final TableLayout homeTable = (TableLayout) rootView.findViewById(R.id.homeTable);
        Thread loadLastNotificationsThread = new Thread(new Runnable() {
            public void run() {

                MyDatabase db = new MyDatabase(Mapp.getStaticAppContext());
                db.open();
                // This call does not change NOTIFICATION_TIMESTAMP. Only getOldNotifications sets
                // it.
                Cursor c = db.getLastNotificationLimit(LIMIT);
                NOTIFICATION_COUNTER = 0; //First page: the offset of getOldNotifications starts again

                if (c.moveToFirst()) {
                    do {
                        String uid = c.getString(0);
                        String name = c.getString(1);
                        String pic = c.getString(2);
                        String post = c.getString(3);
                        String img = c.getString(4);
                        String time = c.getString(5);
                        String _id = c.getString(6);
                        ExtraClass.HomeAdd(getStaticAppCompatActivity(), uid, name, pic, post, img, time, _id, SORT, homeTable);
                        NOTIFICATION_COUNTER++;
                    } while (c.moveToNext());
                    // The condition reads the posts counter rather than NOTIFICATION_COUNTER, so
                    // whether this hidden button is added depends on how many posts have been
                    // loaded.
                    if (counter >= INTERVAL) {
                        //Show more button if required
                        Button moreBtn = new Button(Mapp.getStaticAppContext());
                        moreBtn.setText(R.string.button_more);
                        moreBtn.setTextColor(Color.GRAY);
                        moreBtn.setBackgroundColor(Color.WHITE);
                        moreBtn.setOnClickListener(new View.OnClickListener(){
                            public  void onClick(View v){
                            }
                        });
                        moreBtn.setVisibility(View.GONE); //Hidden for now
                        // The anonymous Runnable declares its own homeTable here. It shadows the
                        // outer variable, which refers to the same view.
                        final TableLayout homeTable = (TableLayout) rootView.findViewById(R.id.homeTable);
                        homeTable.addView(moreBtn);
                    }

                }
                c.close();
                db.close();

            }
        });
        loadLastNotificationsThread.run();

    }
    /**
     * Appends the notifications that follow the first NOTIFICATION_COUNTER rows, used by the
     * alerts scroll listener. Paging here is by row count rather than by timestamp. For example,
     * after a first page of 30, the call asks for rows from offset 30, and each row read raises
     * the counter so the next call continues further on.
     */
    public static void getOldNotifications(final View rootView){

        Thread OldNotificationsThread = new Thread(new Runnable() {
            public void run() {
                //Show old notifications when user scroll down
                final TableLayout homeTable = (TableLayout) rootView.findViewById(R.id.homeTable);
                MyDatabase db = new MyDatabase(Mapp.getStaticAppContext());
                db.open();
                // The offset is read when the query runs. A second call before this loop finishes
                // would use the same offset, but the synchronous run() keeps calls in sequence.
                Cursor c = db.getOldNotifications(NOTIFICATION_COUNTER);
                ExtraClass.console("home data : " + c.toString());
                if (c.moveToFirst()) {
                    do {
                        String uid = c.getString(0);
                        String name = c.getString(1);
                        String pic = c.getString(2);
                        String post = c.getString(3);
                        String img = c.getString(4);
                        String time = c.getString(5);
                        // Recorded for each row, so NOTIFICATION_TIMESTAMP ends as the last row's
                        // time. The notification query itself uses the counter.
                        NOTIFICATION_TIMESTAMP = time;
                        String _id = c.getString(6);
                        ExtraClass.HomeAdd(HomeActivity.getStaticAppCompatActivity(), uid, name, pic, post, img, time, _id, "", homeTable);
                        NOTIFICATION_COUNTER++;
                    } while (c.moveToNext());
                    if (counter >= INTERVAL) {
                        //Show more button if required
                        Button moreBtn = new Button(Mapp.getStaticAppContext());
                        moreBtn.setText(R.string.button_more);
                        moreBtn.setTextColor(Color.GRAY);
                        moreBtn.setBackgroundColor(Color.WHITE);
                        moreBtn.setOnClickListener(new View.OnClickListener(){
                            public  void onClick(View v){
                            }
                        });
                        moreBtn.setVisibility(View.GONE); //Hidden for now
                        homeTable.addView(moreBtn);
                    }

                }
                c.close();
                db.close();

            }
        });
        OldNotificationsThread.run();
    }
    /**
     * Fills the connections tab from the map-user table, called with "20" and "last". This
     * MyDatabase gets the activity as its Context, where the other loaders use the application
     * context. CONNECTIONS_COUNTER restarts at 0 so LoadOldConnectionsLimit pages from the end of
     * this batch.
     */
    public static void LoadConnectionsLimit(String LIMIT,String SORT,final View rootView){

        Thread loadConnectionsThread = new Thread(new Runnable() {
            public void run() {

                final TableLayout homeTable = (TableLayout) rootView.findViewById(R.id.homeTable);
                MyDatabase db = new MyDatabase(HomeActivity.getStaticAppCompatActivity());
                db.open();
                // The same query, with a limit of "500", feeds xmppMapUsers' map markers.
                // Connections and map markers therefore come from one table.
                Cursor c = db.getLastMapUserLimit(LIMIT);
                CONNECTIONS_COUNTER = 0; //First page: the offset of getOldLastMapUserLimit starts again
                ExtraClass.console("home data : " + c.toString());
                if (c.moveToFirst()) {
                    do {
                        String uid = c.getString(0);
                        String name = c.getString(1);
                        String pic = c.getString(2);
                        String post = c.getString(3);
                        String img = c.getString(4);
                        String time = c.getString(5);
                        // Only written by the connection loaders. The paging query uses
                        // CONNECTIONS_COUNTER instead.
                        CONNECTIONS_TIMESTAMP = time;
                        String _id = c.getString(6);
                        CONNECTIONS_COUNTER++; // rows read, shown or not: the offset of getOldLastMapUserLimit
                        // The row still counts toward the offset above even when hidden. This
                        // keeps the next query from returning hidden rows a second time.
                        if(_id.equals("5")){
                            //Entries with _id 5 are not shown
                        }else {
                            ExtraClass.HomeAdd(HomeActivity.getStaticAppCompatActivity(), uid, name, pic, post, img, time, _id, SORT, homeTable);

                        }
                    } while (c.moveToNext());
                    // Unlike the posts check, this uses the per-cycle connections counter. For
                    // example, 20 rows read, 2 of them hidden, still gives 20 >= 20.
                    if (CONNECTIONS_COUNTER >= CONNECTIONS_INTERVAL) {
                        //Show more button if required
                        Button moreBtn = new Button(HomeActivity.getStaticAppCompatActivity());
                        moreBtn.setText(R.string.button_more);
                        moreBtn.setTextColor(Color.GRAY);
                        moreBtn.setBackgroundColor(Color.WHITE);
                        moreBtn.setOnClickListener(new View.OnClickListener(){
                            public  void onClick(View v){
                            }
                        });
                        moreBtn.setVisibility(View.GONE); //Hidden for now
                        homeTable.addView(moreBtn);
                    }

                }
                c.close();
                db.close();

            }
        });
        loadConnectionsThread.run();

    }

    /**
     * Appends the connection rows that follow CONNECTIONS_COUNTER, triggered by the connections
     * scroll listener and the hidden more button. It applies the same hidden-row rule and counter
     * update as LoadConnectionsLimit, with an empty SORT.
     */
    public static void LoadOldConnectionsLimit(final View rootView){

        Thread loadOldConnectionsThread = new Thread(new Runnable() {
            public void run() {
                final TableLayout homeTable = (TableLayout) rootView.findViewById(R.id.homeTable);
                MyDatabase db = new MyDatabase(Mapp.getStaticAppContext());
                db.open();
                Cursor c = db.getOldLastMapUserLimit(CONNECTIONS_COUNTER);
                ExtraClass.console("home data : " + c.toString());
                if (c.moveToFirst()) {
                    do {
                        String uid = c.getString(0);
                        String name = c.getString(1);
                        String pic = c.getString(2);
                        String post = c.getString(3);
                        String img = c.getString(4);
                        String time = c.getString(5);
                        CONNECTIONS_TIMESTAMP = time;
                        String _id = c.getString(6);
                        CONNECTIONS_COUNTER++; // rows read, shown or not: the offset of getOldLastMapUserLimit
                        if(_id.equals("5")){
                            //Entries with _id 5 are not shown
                        }else {
                            ExtraClass.HomeAdd(HomeActivity.getStaticAppCompatActivity(), uid, name, pic, post, img, time, _id, "", homeTable);

                        }
                    } while (c.moveToNext());
                    if (CONNECTIONS_COUNTER >= CONNECTIONS_INTERVAL) {
                        //Show more button if required
                        Button moreBtn = new Button(Mapp.getStaticAppContext());
                        moreBtn.setText(R.string.button_more);
                        moreBtn.setTextColor(Color.GRAY);
                        moreBtn.setBackgroundColor(Color.WHITE);
                        moreBtn.setOnClickListener(new View.OnClickListener(){
                            public  void onClick(View v){
                                LoadOldConnectionsLimit(rootView);
                            }
                        });
                        moreBtn.setVisibility(View.GONE); //Hidden for now
                        homeTable.addView(moreBtn);
                    }

                }
                c.close();
                db.close();

            }
        });
        loadOldConnectionsThread.run();

    }
/* For loading main activity's view in viewpager - end */

    public void searchInvite(View view){
        Intent searchIntent = new Intent(this,InviteActivity.class);
        startActivity(searchIntent);

    }

    public void fbconnect(View view){
        Intent fbLoginIntent = new Intent(this,InviteActivity.class);
        fbLoginIntent.putExtra("invitetype","facebooklogin");
        startActivity(fbLoginIntent);
    }
    /**
     * The receiver registered here must be unregistered in onPause with the same application
     * context, or a second onResume would register it twice. The service is bound on every resume,
     * so onPause can always unbind.
     */
    public void onResume(){
        super.onResume();
        // Reports the app as active to the app-events logger. onPause reports deactivation.
        AppEventsLogger.activateApp(this);
        // Tab changes overwrite APP_STATE through onPageSelected, but on resume it is "home"
        // whatever tab is showing.
        ExtraClass.APP_STATE = "home";
        getApplicationContext().registerReceiver(GCMUiReceiver, new IntentFilter("unique_name"));
        String MapRefresh = ExtraClass.getStringPref("map2refresh", getApplicationContext(), 0);
        if(MapRefresh.equalsIgnoreCase("true")){
        }

        //Binding activity with xmpp services
        Intent intent = new Intent(this, XMPPService.class);
        // BIND_AUTO_CREATE creates the service if needed. mBound only becomes true later, in
        // mConnection.onServiceConnected, which is why the presence call below waits.
        bindService(intent,mConnection, Context.BIND_AUTO_CREATE);
        //Need Separate timer here.
        Timer presenceTimer = new Timer();
        // After one second, marks the user online through the service if the bind has completed by
        // then. If it has not, nothing is sent for this resume. The task runs on the Timer's own
        // thread, not the UI thread.
        TimerTask PresenceTask = new TimerTask() {
            @Override
            public void run() {
                if(mBound){
                    mService.makeUserOnline();
                }
                presenceTimer.cancel(); //One run only: ends the timer's thread
            }
        };
        // The 1000 ms delay gives the asynchronous bind time to deliver onServiceConnected.
        presenceTimer.schedule(PresenceTask, 1000);

        // CLOSEGROUPMAP is reloaded from preferences on each resume, so a change made in
        // SettingsActivity filters the map once this activity returns.
        MainActivity.CLOSEGROUPMAP = ExtraClass.getStringPref("closegroupmap",getApplicationContext(),0);

    }

    /**
     * Undoes onResume in reverse: deactivates event logging, unregisters the receiver and unbinds
     * the service.
     */
    @Override
    protected void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this);
        getApplicationContext().unregisterReceiver(GCMUiReceiver);
        ExtraClass.APP_STATE = "paused";
        //onResume always binds, connected or not yet
        unbindService(mConnection);
        // Cleared here because Android does not call onServiceDisconnected on a normal unbind.
        // Without this, mBound would stay true while mService can no longer be used.
        mBound = false;
    }


    /**
     * Sets up the tabs and the add-post button, starts XMPPService, and picks the first tab from
     * the "notificationtype" extra. appCompatActivity is assigned right after setContentView,
     * before the adapter's fragments can ask for it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        appCompatActivity = this;
        ExtraClass.GreenStatusBar(this);
        if(GoogleApiClass.LATITUDE.length() < 1 && GoogleApiClass.LONGITUDE.length() < 1 ){
            ExtraClass.console("No GoogleApiClass LATITUDE");
        }
        String id = ExtraClass.getStringPref("id",getApplicationContext(),0);
        // Copies the stored user id into MainActivity.id. MessageDialog, the interest upload and
        // the email search compare ids against MainActivity.id.
        MainActivity.id = id;
        RequestParams loginParams = new RequestParams();
        loginParams.put("id",id);

        //Start XMPP Background Service Here
        if(!ExtraClass.isMyServiceRunning(XMPPService.class,this)){
            Intent intent = new Intent(this, XMPPService.class);
            startService(intent);
        }
        String Interest = ExtraClass.getStringPref("interest",getApplicationContext(),0);
        if(Interest.length() < 1){
        }

        //Check if google play service is up to date or not?
        CheckPlayService = ExtraClass.googleServiceCheck(getApplicationContext());
        if(CheckPlayService==0){
        }else{
        }


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Create the adapter that will return a fragment for each of the four
        // primary sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(mViewPager);

        final AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
        mViewPager.addOnPageChangeListener (new ViewPager.OnPageChangeListener(){
            public void  onPageScrollStateChanged (int state){

            }
            public void onPageScrolled (int position, float positionOffset, int positionOffsetPixels){

            }
            // Positions 0 to 3 are Home, Friends, Alerts and Map, as in getPageTitle.
            // CURRENT_TAB_INDEX decides which list GCMUiReceiver writes pushed entries into.
            public void onPageSelected(int position){
                ExtraClass.console("pagenumber " + position);
                CURRENT_TAB_INDEX = position;
                // This shadows the fab field with a fresh lookup of the same view.
                FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
                if (position == 3){
                    //Map
                    ExtraClass.gone(fab);
                    if(CheckPlayService!=0){
                        //If google play service is not up to date
                        ExtraClass.DialogOkNo(getStaticAppCompatActivity(),"Recommended","Update Google Play Service.", 0);
                    }
                }else{
                    ExtraClass.visible(fab);
                }
                // Re-expands the app bar on every tab change, so a bar collapsed by scrolling one
                // list is visible again on the next tab.
                appBarLayout.setExpanded(true, true);
                //Setting state for buttons functions start
                switch (position) {
                    case 0:
                        ExtraClass.APP_STATE = "home";
                        break;
                    case 1:
                        ExtraClass.APP_STATE = "connection";
                        break;
                    case 2:
                        ExtraClass.APP_STATE = "notification";
                        break;
                    case 3:
                        ExtraClass.APP_STATE = "map";
                        break;
                    default:
                        ExtraClass.APP_STATE = "home";
                        break;
                }
                //Setting state for buttons functions end


            }
        });
        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(HomeActivity.this,PostActivity.class));
            }
        });
        //based on item add info to intent
        Intent intent = getIntent();
        // Only "notification" and "connection" change the starting tab. Any other value, or no
        // extras, leaves the pager on position 0.
        Bundle extras = intent.getExtras(); //Contains notificationtype
        String notificationtype = "home";
        if (extras !=null){
            if(extras.getString("notificationtype")!=null){
                notificationtype = extras.getString("notificationtype");
                ExtraClass.console("extras => " + extras.toString());
            }
        }
        if(notificationtype.equalsIgnoreCase("notification")){
            mViewPager.setCurrentItem(2);
            // setCurrentItem may not trigger onPageSelected during onCreate, so CURRENT_TAB_INDEX
            // is also set by hand to match.
            CURRENT_TAB_INDEX = 2;
        }else if(notificationtype.equalsIgnoreCase("connection")){
            mViewPager.setCurrentItem(1);
            CURRENT_TAB_INDEX = 1;
        }

    }



    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    //Creating custom menu button for this activity
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_home, menu);
        // Kept in a public field so other code can reach the menu items after inflation.
        customMenu = menu;
        return true;
    }
    //Checking which button has been pressed in menu
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the settings branch returns true directly. Every other branch starts its action and
        // then returns super's result. Any id not listed, such as the home/up item, opens the
        // user's own profile.
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            //Show settings
            startActivity(new Intent(this,SettingsActivity.class));
            return true;
        }else if(id == R.id.action_share) {
            //Tell friends about the app
            startActivity(new Intent(this,InviteActivity.class));

        }else if(id == R.id.action_people_list) {
            //Show list of people on map
            startActivity(new Intent(this,UserlistActivity.class));

        }else if(id == R.id.action_personalize) {
            //Customize settings of your profile
            InterestBox();

        }else if(id == R.id.action_refreshmap) {
            //Reload map markers from server
            mapStatus = true;
            // mapStatus and mapState are written here, but nothing in this class reads them. The
            // refresh itself works through MAPREFRESH in refreshmap.
            mapState = 2;
            refreshmap();

        }else if(id == R.id.action_mail) {
            startActivity(new Intent(this,MessageActivity.class));

        }else if(id == R.id.action_update) {
            ExtraClass.checkAppUpdate(this);

        }else if(id == R.id.action_marker) {
            //Check google play service
            if(CheckPlayService!=0){
                //If google play service is not up to date
                ExtraClass.DialogOkNo(this,"Recommended","Update Google Play Service to use this feature.", 0);
                // When Play Services needs an update, the user gets the update prompt, and
                // NativeGPS is started instead of opening MapActivity.
                ExtraClass gps = new ExtraClass();
                gps.NativeGPS(getApplicationContext(),true);

            }else{
                startActivity(new Intent(this,MapActivity.class));
            }

        }else{
            //Open own profile
            Intent profileIntent = new Intent(HomeActivity.this,ProfileActivity.class);
            // Id and name come from stored preferences, not from MainActivity.id.
            String meId = ExtraClass.getStringPref("id",Mapp.getStaticAppContext(),0);
            String meName = ExtraClass.getStringPref("name",Mapp.getStaticAppContext(),0);
            profileIntent.putExtra("id",meId);
            profileIntent.putExtra("name",meName);
            startActivity(profileIntent);
        }

        return super.onOptionsItemSelected(item);
    }
        //Map Functions Start.

    public static void MessageDialog(final String markerTitle, String markerUserId, String markerPicture){
        // Opens a list dialog for a tapped info window, unless the marker is the user's own; for
        // the own marker nothing is shown. It is static and uses appCompatActivity as its Context.
        // The click handler reads MAPUSERID and MAPUSERPIC, so a later call replaces the values an
        // open dialog will use.
        AlertDialog.Builder markerBuilder = new AlertDialog.Builder(getStaticAppCompatActivity());
        markerBuilder.setTitle(markerTitle);
        MAPUSERID = markerUserId;
        MAPUSERPIC = markerPicture;
        if(MAPUSERPIC.length() > 0){
            // The picture string is lowercased before it is passed on to chat.
            MAPUSERPIC = MAPUSERPIC.toLowerCase();}
        if(!MAPUSERID.equalsIgnoreCase(MainActivity.id)){
            // Add the buttons
            markerBuilder.setItems(R.array.map_marker_menu, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // which is the position of the chosen row in the map_marker_menu array: 0
                    // opens chat, 1 the profile, 2 adds to closegroup and 3 calls the service's
                    // pub-sub method.
                    if ( which == 0 ) {
                        Intent chatIntent =   new Intent(getStaticAppCompatActivity(),ChatActivity.class);
                        chatIntent.putExtra("id",MAPUSERID);
                        chatIntent.putExtra("name",markerTitle);
                        chatIntent.putExtra("pic",MAPUSERPIC);
                        getStaticAppCompatActivity().startActivity(chatIntent);
                    } else if ( which == 1 ) {
                        Intent profileIntent = new Intent(getStaticAppCompatActivity(),ProfileActivity.class);
                        profileIntent.putExtra("id",MAPUSERID);
                        profileIntent.putExtra("name",markerTitle);
                        getStaticAppCompatActivity().startActivity(profileIntent);
                    } else if ( which == 2 ) {
                        //Add to closegroup
                        if (mBound || ProfileActivity.mBound){
                            MyDatabase db = new MyDatabase(Mapp.getStaticAppContext());
                            db.open();
                            ExtraClass.console(""+db.closeGroupNumber());
                            // The cap of 15 counts every closegroup row, so a user already in the
                            // group is also refused once it is full. Below the cap,
                            // delete-then-insert replaces any earlier row for this user instead of
                            // adding a duplicate.
                            if (db.closeGroupNumber() >= 15){
                                db.close();
                                ExtraClass.makeToast("You can only add 15 people in closegroup.", Mapp.getStaticAppContext());
                            }else{
                                db.deleteMapUser(MAPUSERID);
                                db.insertMapuser(MAPUSERID,markerTitle,MAPUSERPIC,"Added in closegroup.","0","0","",ExtraClass.timestamp(),"15"); // status 15 means people add in closegroup.
                                db.close();
                                ExtraClass.makeToast("Added in closegroup.", Mapp.getStaticAppContext());
                            }
                        }
                    }
                    else if ( which == 3 ) {
                        //Pubsub Here
                        if (mBound){
                            // Only sent while bound. mService is the static reference filled by
                            // mConnection.
                            mService.methodPubSub(MAPUSERID,markerTitle,MAPUSERPIC);
                        }
                    }
                }
            });
            markerBuilder.show();
        }
    }
    /**
     * Returns the id (field 0) of the JSON record for a marker number. The index is ((MarkerNo −
     * XMPP_MAPUSER_NO) % records) × 7. For example, with 3 xmpp markers and 28 elements (4
     * records), marker 5 gives (2 % 4) × 7 = 14, the third record's id. There must be at least
     * seven elements, because a record count of 0 makes the modulo throw ArithmeticException,
     * which the catch does not handle.
     */
    public static String getMapUserId(int MarkerNo){
        String MAPDATA = ExtraClass.getStringPref("mapuser4",Mapp.getStaticAppContext(),0);
        JSONArray jsonMAP;
        String mapUserId = "";
        try {
            jsonMAP = new JSONArray(MAPDATA);
            int  mapusercount = jsonMAP.length()/7;
            mapUserId = jsonMAP.getString((MarkerNo-XMPP_MAPUSER_NO)%mapusercount*7);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mapUserId;
    }
    /**
     * Same index rule as getMapUserId, plus 6 for the photo field. For example, marker 5 in the
     * case above reads element 20. A parse failure returns "".
     */
    public static String getMapUserPic(int MarkerNo){
        String MAPDATA = ExtraClass.getStringPref("mapuser4",Mapp.getStaticAppContext(),0);
        JSONArray jsonMAP;
        String mapUserPic = "";
        try {
            jsonMAP = new JSONArray(MAPDATA);
            int  mapusercount = jsonMAP.length()/7;
            mapUserPic = jsonMAP.getString(6+(MarkerNo-XMPP_MAPUSER_NO)%mapusercount*7);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mapUserPic;
    }
    /**
     * Returns the same photo field as getMapUserPic, but lowercased. The marker click listener
     * stores the result in the "prolink" preference.
     */
    public static String getMapProfile(int MarkerNo){
        String MAPDATA = ExtraClass.getStringPref("mapuser4",Mapp.getStaticAppContext(),0);
        ExtraClass.console("MAPDATA => " + MAPDATA.length());
        JSONArray jsonMAP;
        String mapProfile = "";
        try {
            jsonMAP = new JSONArray(MAPDATA);
            int  mapusercount = jsonMAP.length()/7;
            mapProfile = jsonMAP.getString((MarkerNo-XMPP_MAPUSER_NO)%mapusercount*7 + 6);
            mapProfile = mapProfile.toLowerCase();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mapProfile;
    }

    /**
     * Unlike the static lookups, this does not subtract XMPP_MAPUSER_NO, so the marker number
     * itself is wrapped into the record count. For example, marker 5 with 4 records reads element
     * 1 + 1 × 7 = 8.
     */
    public String getMapUserName(int MarkerNo){
        String MAPDATA = ExtraClass.getStringPref("mapuser4",getApplicationContext(),0);
        JSONArray jsonMAP;
        String mapUserName = "";
        try {
            jsonMAP = new JSONArray(MAPDATA);
            int  mapusercount = jsonMAP.length()/7;
            mapUserName = jsonMAP.getString(1+MarkerNo%mapusercount*7);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mapUserName;
    }
    /**
     * Reads field 2 with the same unshifted index as getMapUserName. For example, marker 5 with 4
     * records reads element 9.
     */
    public String getMapUserInterest(int MarkerNo){
        String MAPDATA = ExtraClass.getStringPref("mapuser4",getApplicationContext(),0);
        JSONArray jsonMAP;
        String mapUserInterest = "";
        try {
            jsonMAP = new JSONArray(MAPDATA);
            int  mapusercount = jsonMAP.length()/7;
            mapUserInterest = jsonMAP.getString(2+MarkerNo%mapusercount*7);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mapUserInterest;
    }

    /**
     * Adds a cyan marker for each map-user row, up to 500, that has a usable location and passes
     * the closegroup filter. Each marker is recorded in the index lists and hash tables. It resets
     * and then counts XMPP_MAPUSER_NO, and it is called before the JSON markers so its markers
     * come first.
     */
    public static void xmppMapUsers(final GoogleMap googleMap ){
        XMPP_MAPUSER_NO = 0;
        Thread xmppMapUsersThread = new Thread(new Runnable() {
            public void run() {
                MyDatabase db = new MyDatabase(HomeActivity.getStaticAppCompatActivity());
                db.open();
                Cursor c = db.getLastMapUserLimit("500");
                ExtraClass.console("home data : " + c.toString());
                if (c.moveToFirst()) {
                    do {
                        String id = c.getString(0);
                        String name = c.getString(1);
                        String pic = c.getString(2);
                        String post = c.getString(3);
                        String img = c.getString(4);
                        String time = c.getString(5);
                        String _id = c.getString(6);
                        String Maplat = c.getString(7);
                        String Maplong = c.getString(8);

                ExtraClass.console("mapmarkers=> " + id + name + pic + post + img +  time + _id + Maplat + Maplong + "\n");
                        // A "0","0" position, empty coordinates, an empty id or _id "13" all skip
                        // the row without a marker.
                        if(Maplat!=null && Maplong!=null && !Maplat.isEmpty() && !Maplong.isEmpty() && !(Maplat.equals("0") && Maplong.equals("0")) && !id.isEmpty() && !_id.equalsIgnoreCase("13")){ //Check If Latitude And Longititude Exists (rows stored without a place hold "0","0"), also id doesnt match.

                            if(MainActivity.CLOSEGROUPMAP.equals("true")){
                                MyDatabase DB = new MyDatabase(Mapp.getStaticAppContext());
                                DB.open();
                                if(DB.isIncloseGroup(id)!=1){
                                    //Contact not exists in closegroup table
                                    //Not Going to add
                                    DB.close();
                                    // In a do-while, continue jumps to the while test, so
                                    // c.moveToNext() still advances the cursor past the filtered
                                    // row.
                                    continue;
                                }
                                DB.close();
                            }
                            // Coordinates that are not numbers make parseDouble throw
                            // NumberFormatException, which nothing here catches.
                            double userLat = Double.parseDouble(Maplat);
                            double userLong = Double.parseDouble(Maplong);
                            String stringLat = ExtraClass.getStringPref("latitude",Mapp.getStaticAppContext(),0);
                            String stringLong = ExtraClass.getStringPref("longitude",Mapp.getStaticAppContext(),0);
                            String Distance = "";
                            // Without a stored location of our own, Distance stays "", and the
                            // snippet reads "( KM)".
                            if(stringLat.isEmpty() || stringLong.isEmpty()){
                            }else{
                                Double MAINLATITUDE = Double.valueOf(stringLat);
                                Double MAINLONGITUDE = Double.valueOf(stringLong);
                                Distance = ExtraClass.customFormat("###.##",ExtraClass.distance(userLat,userLong,MAINLATITUDE,MAINLONGITUDE, "K"));
                            }
                            Marker marker = googleMap.addMarker(new MarkerOptions().position(new LatLng(userLat,userLong)));
                            mapMarkerHashTable.put(marker.getId(),id);
                            mapMarkerHashTablePhoto.put(marker.getId(),pic);
                            // A name equal to the underscorename string, or an empty name, keeps
                            // the marker on the map but invisible. Untitled markers therefore
                            // still take part in marker numbering.
                            if(name.equals(HomeActivity.getStaticAppCompatActivity().getString(R.string.underscorename))||name.isEmpty()){
                                // visibility false
                                marker.setVisible(false);}else{
                                marker.setTitle(name);}
                            marker.setSnippet("(" + Distance + " KM)");
                            marker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_CYAN));
                            //register it in mapMarkerUserindex sequencially
                            mapMarkerUserindex.add(XMPP_MAPUSER_NO,id);
                            mapMarkerUserPhoto.add(XMPP_MAPUSER_NO,pic);
                            XMPP_MAPUSER_NO++;
                            mapMarkerHashTable.put(marker.getId(),id);
                            mapMarkerHashTablePhoto.put(marker.getId(),pic);
                        }

                    } while (c.moveToNext());


                }
                db.close();

            }
        });
        xmppMapUsersThread.run();
    }
    /**
     * Draws one marker per seven-element JSON record, using the field order listed below, and
     * stores MAPDATA in the static field. Used for cached map data and as the fallback when the
     * server call fails.
     */
    public static void GenerateMapMarkers(final Activity activity,String MAPDATA,final GoogleMap googleMap){
        ExtraClass.console("map preference ->" + MAPDATA);
        //
        //Number  Index
        // 0, Id
        // 1, Name,
        // 2, interest
        // 3, Gender
        // 4, Latitude
        // 5, Longitude
        // 6, Photo
        //convert into json array and generate markers.
        JSONArray jsonMAP;
        HomeActivity.MAPDATA = MAPDATA;
        try {
            jsonMAP = new JSONArray(MAPDATA);
            String myid = ExtraClass.getStringPref("id",activity.getApplicationContext(),0);
            // Only indexes that are multiples of 7 start a record. If the array length is not a
            // multiple of 7, the last partial record makes getString throw JSONException, which
            // ends the loop with the earlier markers kept.
            for (int i = 0; i < jsonMAP.length(); i++) {
                if(i % 7 == 0){
                    String id = jsonMAP.getString(i);
                    String name = jsonMAP.getString(i + 1);
                    String interest = jsonMAP.getString(i + 2);
                    String gender = jsonMAP.getString(i + 3);
                    String Maplat = jsonMAP.getString(i + 4);
                    String Maplong = jsonMAP.getString(i + 5);
                    String pic = jsonMAP.getString(i + 6);
                    // This check does not filter "0","0" coordinates, unlike xmppMapUsers, so such
                    // records get a marker at latitude 0, longitude 0.
                    if(Maplat!=null && Maplong!=null && !Maplat.isEmpty() && !Maplong.isEmpty() && !id.isEmpty()){ //Check If Latitude And Longititude Exists, also id doesnt match.

                        if(MainActivity.CLOSEGROUPMAP.equals("true")){
                            MyDatabase db = new MyDatabase(Mapp.getStaticAppContext());
                            db.open();
                            if(db.isIncloseGroup(id)!=1){
                                //Contact not exists in closegroup table
                                //Not Going to add
                                db.close();
                                // continue moves to the next index. The non-zero remainders are
                                // then skipped until the next record start.
                                continue;
                            }else{db.close();}
                        }

                        double userLat = Double.parseDouble(Maplat);
                        double userLong = Double.parseDouble(Maplong);
                            String stringLat = ExtraClass.getStringPref("latitude",Mapp.getStaticAppContext(),0);
                            String stringLong = ExtraClass.getStringPref("longitude",Mapp.getStaticAppContext(),0);
                            String Distance = "";
                            if(stringLat.isEmpty() || stringLong.isEmpty()){
                            }else{
                                Double MAINLATITUDE = Double.valueOf(stringLat);
                                Double MAINLONGITUDE = Double.valueOf(stringLong);
                                // The last argument "K" is passed to ExtraClass.distance, and the
                                // result is formatted with the "###.##" pattern for the snippet.
                                Distance = ExtraClass.customFormat("###.##",ExtraClass.distance(userLat,userLong,MAINLATITUDE,MAINLONGITUDE, "K"));
                            }

                        Marker marker = googleMap.addMarker(new MarkerOptions().position(new LatLng(userLat,userLong)));
                        mapMarkerHashTable.put(marker.getId(),id);
                        mapMarkerHashTablePhoto.put(marker.getId(),pic);
                        if(name.equals(HomeActivity.getStaticAppCompatActivity().getString(R.string.underscorename))||name.isEmpty()){
                            // visibility false
                            marker.setVisible(false);}else{
                            marker.setTitle(name);}

                            if(id.equals(myid)){
                            marker.setSnippet(interest + " (You)");}
                            else if(interest.length()>0){
                                marker.setSnippet(interest + " (" + Distance + " KM)");}
                                else{
                                    marker.setSnippet("(" + Distance + " KM)");
                                }
                            //Own marker azure, male violet, others red
                            if(id.equals(myid)){
                                marker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE));
                            }else{
                                if(gender.equalsIgnoreCase("male")){
                                marker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_VIOLET));}
                                    else{
                                    marker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
                                }
                            }
                            // The user's own record moves the camera there at zoom 14 and opens
                            // its info window. If several records share the user's id, the last
                            // one wins.
                            if(id.equals(myid)){
                                LatLng defaultLatLongZoom = new LatLng(userLat, userLong);
                                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(defaultLatLongZoom, 14.0F));
                                marker.showInfoWindow();
                            }
                    }

                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //Map Functions End.

    //Profile Start
    public void invitefind(View view){
        // Shares the invitetext string through ExtraClass.InviteShare.
        ExtraClass.InviteShare(this,getString(R.string.invitetext));
    }
    /**
     * Asks for a server reload of the map. MAPREFRESH "people" makes onMapReady skip the cached
     * data when it next runs. The adapter and tabs are re-attached, and the pager jumps to
     * position 3, the Map tab.
     */
    public void refreshmap(){
        //Refresh map newly added markers will be loaded now
        MAPREFRESH = "people";

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(mViewPager);
        mViewPager.setCurrentItem(3);
    }
    public void maprenew(View view){
        //Refresh map newly added markers will be loaded now
        MAPREFRESH = "people";

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.container);
        // Does the same as refreshmap but takes a View, so it can be used as a layout onClick
        // handler.
        mViewPager.setAdapter(mSectionsPagerAdapter);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(mViewPager);
        mViewPager.setCurrentItem(3);
    }

    public void mapUserList(View view){
        startActivity(new Intent(this,UserlistActivity.class));
    }
    public void addInterest(View view){
        InterestBox();
    }
    /**
     * Builds the Personalize dialog, prefilled from the "interest" and "HideMe" preferences, with
     * autocomplete and spinner choices from ExtraClass.interests. Its settings area is filled by
     * showSettings. Saving uploads the interest and the visibility flag.
     */
    public void InterestBox(){
        final Dialog PersonalizeDialog = new Dialog(HomeActivity.this);
        PersonalizeDialog.setTitle("Personalize");
        LayoutInflater inflater = getLayoutInflater();
        PersonalizeDialog.setContentView(inflater.inflate(R.layout.autocomplete_layout, null));
        final AutoCompleteTextView Interesttext = (AutoCompleteTextView) PersonalizeDialog.findViewById(R.id.autoCompleteTextView);
        Interesttext.setText(ExtraClass.getStringPref("interest",getApplicationContext(),0));

        String showme = ExtraClass.getStringPref("HideMe",getApplicationContext(),0);
        final CheckBox checkBox = (CheckBox) PersonalizeDialog.findViewById(R.id.checkBox);
        // A missing HideMe preference counts as "1", so the box starts checked until the user
        // saves "0".
        if(showme.equalsIgnoreCase("1")||showme.isEmpty()){
            checkBox.setChecked(true);}
        else{
            checkBox.setChecked(false);}

        Button save = (Button) PersonalizeDialog.findViewById(R.id.save);
        save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ExtraClass.console("Saving.");
                final AutoCompleteTextView Interesttext = (AutoCompleteTextView) PersonalizeDialog.findViewById(R.id.autoCompleteTextView);
                String MyInterest = Interesttext.getText().toString();
                boolean isShow = ((CheckBox) PersonalizeDialog.findViewById(R.id.checkBox)).isChecked();
                String ShowMe = "0";
                if(isShow){
                    // HideMe is saved as soon as Save is pressed, even if the interest text is
                    // then rejected below.
                    ShowMe = "1";
                    // Show Data
                    ExtraClass.storeStringPref("HideMe",ShowMe,getApplicationContext(),0); }
                    else{
                    ShowMe = "0";
                    ExtraClass.storeStringPref("HideMe",ShowMe,getApplicationContext(),0);}

                // The interest must be 1 to 50 characters. Otherwise the user gets the writestatus
                // toast and the dialog stays open. Only a valid interest sends the request and
                // closes the dialog.
                if(MyInterest.length() < 1 || MyInterest.length() > 50){
                    ExtraClass.makeToast(getString(R.string.writestatus),getApplicationContext());}
                else{

                    // Send interest and visibility to server
                    RequestParams hashtagparams = new RequestParams();
                    hashtagparams.put("id",MainActivity.id);
                    hashtagparams.put("interest",MyInterest);
                    // The "hide" parameter carries the checkbox value ShowMe, "1" when checked.
                    hashtagparams.put("hide",ShowMe);
                    ExtraClass.ajaxCall("https://mapservice.example/android/personalize.php",hashtagparams,HomeActivity.this);
                    PersonalizeDialog.cancel();

                }
            }
        });
        ArrayAdapter<String> adapter = new ArrayAdapter<String>
                (this,android.R.layout.simple_list_item_1,ExtraClass.interests);
        Interesttext.setAdapter(adapter);
        // A threshold of 1 shows suggestions after the first typed character.
        Interesttext.setThreshold(1);

        // CODE FOR CATEGORIES SIMPLE SPINNER
        final Spinner spinner = (Spinner) PersonalizeDialog.findViewById(R.id.professionsnipper);
        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(this,
                R.array.post_options, android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
         ArrayAdapter<String> spinneradapter = new ArrayAdapter<String>
                (this,android.R.layout.simple_spinner_dropdown_item,ExtraClass.interests);
        spinner.setAdapter(spinneradapter);


        // showSettings finds its controls inside settingsOptions, so the same code can fill the
        // controls in SettingsActivity.
        showSettings(PersonalizeDialog.findViewById(R.id.settingsOptions));
        PersonalizeDialog.show();

    }
    /**
     * Shows the stored settings on the settings controls (Personalize dialog and SettingsActivity).
     */
    public static void showSettings(View settings){
        // Each control is looked up inside settings, so the view passed in must contain every id
        // used below.
        String closegroupMap = ExtraClass.getStringPref("closegroupmap",settings.getContext(),0);
        final CheckBox closegroupmapCheckBox = (CheckBox) settings.findViewById(R.id.closegroupMapOnly);
        // An empty preference counts as "false", so the closegroup-only map starts unchecked.
        if(closegroupMap.equalsIgnoreCase("false")||closegroupMap.isEmpty()){
            closegroupmapCheckBox.setChecked(false);}
            else{
            closegroupmapCheckBox.setChecked(true);}

        String privacy = ExtraClass.getStringPref("privacy",settings.getContext(),0);
        // An empty privacy preference selects follower. Any other stored value, such as the
        // "grouponly" that setPrivacy writes, selects the closegroup button.
        if(privacy.equalsIgnoreCase("follower")||privacy.isEmpty()){
            RadioButton radioButtonFollower = (RadioButton) settings.findViewById(R.id.follower);
            radioButtonFollower.setChecked(true);}
            else{
            RadioButton radioButtonClosegroup = (RadioButton) settings.findViewById(R.id.closegroup);
            radioButtonClosegroup.setChecked(true);
        }

        String interval = ExtraClass.getStringPref("interval",settings.getContext(),0);
        // The stored strings match those written by setInterval. An empty or unknown value,
        // including "7200000", falls through to the twohour button.
        if(interval.equalsIgnoreCase("21600000")){
            RadioButton radioButtonintervalRadioSixhour = (RadioButton) settings.findViewById(R.id.sixhour);
            radioButtonintervalRadioSixhour.setChecked(true);}
        else if(interval.equalsIgnoreCase("1800000")){
            RadioButton radioButtonintervalRadioThirty = (RadioButton) settings.findViewById(R.id.thirty);
            radioButtonintervalRadioThirty.setChecked(true);
        }
        else if(interval.equalsIgnoreCase("3600000")){
            RadioButton radioButtonintervalRadioOnehour = (RadioButton) settings.findViewById(R.id.onehour);
            radioButtonintervalRadioOnehour.setChecked(true);}
            else{
            RadioButton radioButtonintervalRadioTwohour = (RadioButton) settings.findViewById(R.id.twohour);
            radioButtonintervalRadioTwohour.setChecked(true);}

        CheckBox GetNotif = (CheckBox) settings.findViewById(R.id.getnotif);
        CheckBox NotifSound = (CheckBox) settings.findViewById(R.id.notifsound);
        String isGetNotif = ExtraClass.getStringPref("notification",settings.getContext(),0);
        String isNotifSound = ExtraClass.getStringPref("vibrateSound",settings.getContext(),0);
        //Notification Tone check box
        if(!isGetNotif.equalsIgnoreCase("false")){
            GetNotif.setChecked(true);
        }
        if(!isNotifSound.equalsIgnoreCase("false")){
            NotifSound.setChecked(true);
        }
    }
    public void locationUpdate(View view){
        startActivity(new Intent(this,MapActivity.class));
    }
    //Profile End
    // SettingsActivity Start
    public static void setPrivacy(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();

        // Check which radio button was clicked
        switch(view.getId()) {
            // setPrivacy stores "follower" or "grouponly", and only for a button being checked.
            // Other view ids are ignored.
            case R.id.follower:
                if (checked){
                    ExtraClass.storeStringPref("privacy","follower",view.getContext(),0);
                }
                break;
            case R.id.closegroup:
                if (checked){
                    ExtraClass.storeStringPref("privacy","grouponly",view.getContext(),0);
                }

                break;
        }
    }
    /**
     * Stores the interval string for the checked button, which showSettings later compares
     * against. An unchecked button or another id stores nothing.
     */
    public static void setInterval(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();

        // Check which radio button was clicked
        switch(view.getId()) {
            case R.id.thirty:
                if (checked)
                    ExtraClass.storeStringPref("interval","1800000",view.getContext(),0);
                break;
            case R.id.onehour:
                if (checked)
                    ExtraClass.storeStringPref("interval","3600000",view.getContext(),0);

                break;
            case R.id.twohour:
                if (checked)
                    ExtraClass.storeStringPref("interval","7200000",view.getContext(),0);

                break;
            case R.id.sixhour:
                if (checked)
                    ExtraClass.storeStringPref("interval","21600000",view.getContext(),0);

                break;
        }
    }

    /**
     * Each case stores "true" or "false" for the box that was clicked.
     */
    public static void setNotifSettings(View view){
        // Check which checkbox was clicked
        switch(view.getId()) {
            case R.id.getnotif:
                // View.findViewById returns the view itself when its own id matches, so this reads
                // the clicked box.
                boolean isGetNotif = ((CheckBox) view.findViewById(R.id.getnotif)).isChecked();
                if(isGetNotif){
                    ExtraClass.storeStringPref("notification", "true", view.getContext(), 0);
                }else{
                    ExtraClass.storeStringPref("notification","false",view.getContext(),0);
                }
                break;
            case R.id.notifsound:
                boolean isNotifSound = ((CheckBox) view.findViewById(R.id.notifsound)).isChecked();
                if(isNotifSound){
                    ExtraClass.storeStringPref("vibrateSound", "true", view.getContext(), 0);
                }else{
                    ExtraClass.storeStringPref("vibrateSound","false",view.getContext(),0);
                }
                break;
            case R.id.closegroupMapOnly:
                boolean isclosegroupMapOnly = ((CheckBox) view.findViewById(R.id.closegroupMapOnly)).isChecked();
                if(isclosegroupMapOnly){
                    ExtraClass.storeStringPref("closegroupmap","true",view.getContext(),0);
                    // Also updates MainActivity.CLOSEGROUPMAP, so the map filter changes right
                    // away rather than waiting for the next onResume to reload the preference.
                    MainActivity.CLOSEGROUPMAP="true";
                }else{
                    ExtraClass.storeStringPref("closegroupmap","false",view.getContext(),0);
                    MainActivity.CLOSEGROUPMAP="false";
                }
                break;
        }

    }
    // SettingsActivity End
    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        /**
         * Section numbers are position + 1, so pager positions 0 to 3 become PlaceholderFragment
         * pages 1 to 4.
         */
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            // Return a PlaceholderFragment (defined as a static inner class below).
            return PlaceholderFragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {
            // Show 4 total pages.
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "Home";
                case 1:
                    return "Friends";
                case 2:
                    return "Alerts";
                case 3:
                    return "Map";
            }
            return null;
        }
    }




    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";
        /**
         * The root views of the posts, connections and notifications pages, kept static so that
         * GCMUiReceiver can insert pushed entries into the page for CURRENT_TAB_INDEX. Each is set
         * when its page's view is created.
         */
        public static View GlobalRootViewPosts;
        public static View GlobalRootViewConnection;
        public MapView mMapView;
        public static View GlobalRootViewNotification;

        public PlaceholderFragment() {
        }

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            // The section number goes in the arguments Bundle, so onCreateView and the lifecycle
            // logs can read it back with getArguments.
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Chooses the layout by section number: 4 is the map, 1 posts, 3 notifications, and any
         * other value, 2 in practice, connections. Each list page loads its first rows and adds a
         * scroll listener that loads more.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView;
            int PageNumber = getArguments().getInt(ARG_SECTION_NUMBER);

            if(PageNumber == 4){
                //Map Fragment Start Here
                final View mapView = inflater.inflate(R.layout.fragment_friendsmap, container, false);
                RelativeLayout mapLayout = (RelativeLayout) mapView.findViewById(R.id.viewpagerMap);
                if(CheckPlayService!=0){
                    // With outdated Play Services the map layout is hidden, but the MapView is
                    // still created and initialised below.
                    ExtraClass.gone(mapLayout);
                }else{
                    ExtraClass.visible(mapLayout);
                    }

                rootView = mapView;
                mMapView = (MapView) rootView.findViewById(R.id.homemap);
                // A MapView needs the host's lifecycle forwarded to it. onCreate and onResume are
                // called here, and no matching pause or destroy calls appear in this fragment.
                mMapView.onCreate(savedInstanceState);

                mMapView.onResume();// needed to get the map to display immediately

                try {
                    // Initialising the Maps SDK is needed before BitmapDescriptorFactory builds
                    // the marker icons in the callbacks below. A failure is only logged.
                    MapsInitializer.initialize(Mapp.getStaticAppContext());
                } catch (Exception e) {
                    e.printStackTrace();
                }


                mMapView.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(final GoogleMap googleMap) {
                        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        //Marker info window opens chat, profile and closegroup options
                        googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                            @Override
                            public void onInfoWindowClick(Marker marker) {
                                // The user id and photo are found through marker.getId() in the
                                // static tables. A marker missing from either table would make
                                // toString() throw NullPointerException.
                                MessageDialog(marker.getTitle(),mapMarkerHashTable.get(marker.getId()).toString(),mapMarkerHashTablePhoto.get(marker.getId()).toString()) ;
                                ExtraClass.console("markerid => " + mapMarkerHashTable.get(marker.getId()));
                            }
                        });
                        // Enable the MyLocation layer if location permission is granted
                        if (ActivityCompat.checkSelfPermission(HomeActivity.getStaticAppCompatActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                                || ActivityCompat.checkSelfPermission(HomeActivity.getStaticAppCompatActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            googleMap.setMyLocationEnabled(true);}// Enabling MyLocation Layer of Google Map
                        // The custom button handler is only installed when GoogleApiClass has no
                        // live coordinates. It falls back to the stored preference location.
                        if(GoogleApiClass.LATITUDE.length()<1 && GoogleApiClass.LONGITUDE.length()<1 ){
                            googleMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
                                @Override
                                public boolean onMyLocationButtonClick() {
                                    if(ExtraClass.getStringPref("latitude",Mapp.getStaticAppContext(),0).isEmpty() || ExtraClass.getStringPref("longitude",Mapp.getStaticAppContext(),0).isEmpty()){
                                        return false; //No stored location yet: the map's own my-location move
                                    }
                                    Double MAINLATITUDE = Double.valueOf(ExtraClass.getStringPref("latitude",Mapp.getStaticAppContext(),0));
                                    Double MAINLONGITUDE = Double.valueOf(ExtraClass.getStringPref("longitude",Mapp.getStaticAppContext(),0));
                                    googleMap.animateCamera(CameraUpdateFactory
                                            .newLatLngZoom(
                                                    new LatLng(MAINLATITUDE,MAINLONGITUDE), 14.0F));
                                    // Returning false also lets the map's default my-location move
                                    // run after this animation has been started.
                                    return false;
                                }
                            });

                        }
                        googleMap.getUiSettings().setZoomControlsEnabled(true);
                        // 100 pixels of bottom padding moves the map's controls and camera centre
                        // up by that amount.
                        googleMap.setPadding(0, 0, 0, 100);
                        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                            @Override
                            public boolean onMarkerClick(Marker marker) {
                                if (FIRSTTIME.equals("yes")) {
                                    FIRSTTIME = "no";
                                }
                                // Marker ids are the letter m followed by a number, so stripping
                                // "m" gives the marker number. For example, "m12" becomes 12,
                                // which getMapProfile turns into a JSON record.
                                int MarkerNo = Integer.parseInt(marker.getId().replace("m", ""));
                                //Store profile link of clicked marker
                                String prolink = getMapProfile(MarkerNo);
                                ExtraClass.console("Prolink => " + prolink);
                                ExtraClass.storeStringPref("prolink", prolink, Mapp.getStaticAppContext(), 0);

                                // Returning false keeps the default marker click behaviour, which
                                // centres the camera and opens the info window.
                                return false;
                            }
                        });
                        AsyncHttpClient client = new AsyncHttpClient(); // Create AsycnHttpClient Object
                        RequestParams params = new RequestParams();
                        String id = ExtraClass.getStringPref("id", Mapp.getStaticAppContext(), 0);
                        params.put("id", id);
                        // The request sends the stored user id and a fixed "v" of "4".
                        params.put("v", "4");
                        final ProgressBar HomeProgress = (ProgressBar) mapView.findViewById(R.id.progressBar);
                        String MapData = ExtraClass.getStringPref("mapuser4", Mapp.getStaticAppContext(), 0);
                        // Cleared before either branch calls xmppMapUsers, whose index-based adds
                        // need empty lists.
                        mapMarkerUserindex.clear();
                        mapMarkerUserPhoto.clear();

                        //Map referesh not required if already available
                        if (MapData.length() >= 1 && !MAPREFRESH.equalsIgnoreCase("people")) {
                            //generate marker from json array stored
                            xmppMapUsers(googleMap);
                            // Cached path: the local markers first, then the JSON markers from the
                            // stored "mapuser4" array, so the marker number offsets line up.
                            GenerateMapMarkers(getStaticAppCompatActivity(), MapData, googleMap);
                        }
                        else{
                            //HIT SERVER FOR REFRESHING MAP
                            client.post("https://mapservice.example/android/friendsmap.php", params, new AsyncHttpResponseHandler() {
                                @Override
                                public void onStart() {
                                    // called before request is started

                                    HomeProgress.setVisibility(View.VISIBLE);

                                }

                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                    // called when response HTTP status is "200 OK"
                                    HomeProgress.setVisibility(View.GONE);
                                    String data = ExtraClass.byte2string(response);
                                    ExtraClass.console("friendsmap.php -> " + data.length() + data);
                                    // This assignment sets the static MAPDATA, the same field
                                    // GenerateMapMarkers writes.
                                    MAPDATA = data;
                                    // Remove Existing Markers
                                    googleMap.clear();
                                    //Generate xmpp xmppMapUsers
                                    xmppMapUsers(googleMap);
                                    //Create New MAP Markers
                                    //
                                    //Number  Index
                                    // 0, Id
                                    // 1, Name,
                                    // 2, interest
                                    // 3, Gender
                                    // 4, Latitude
                                    // 5, Longitude
                                    // 6, Photo
                                    //convert into json array and generate markers.
                                    JSONArray jsonMAP;
                                    try {
                                        jsonMAP = new JSONArray(data);
                                        String myid = ExtraClass.getStringPref("id", Mapp.getStaticAppContext(), 0);
                                        for (int i = 0; i < jsonMAP.length(); i++) {
                                            if (i % 7 == 0) {
                                                String id = jsonMAP.getString(i);
                                                // Server names go through makeCapital, which
                                                // GenerateMapMarkers does not do for cached data.
                                                // Apart from that, the loop repeats
                                                // GenerateMapMarkers' record handling.
                                                String name = ExtraClass.makeCapital(jsonMAP.getString(i + 1));
                                                String interest = jsonMAP.getString(i + 2);
                                                String gender = jsonMAP.getString(i + 3);
                                                String Maplat = jsonMAP.getString(i + 4);
                                                String Maplong = jsonMAP.getString(i + 5);
                                                String pic = jsonMAP.getString(i + 6);
                                                if (Maplat != null && Maplong != null && !Maplat.isEmpty() && !Maplong.isEmpty() && !id.isEmpty()) { //Check If Latitude And Longititude Exists, also id doesnt match.

                                                    if(MainActivity.CLOSEGROUPMAP.equals("true")){
                                                        MyDatabase db = new MyDatabase(Mapp.getStaticAppContext());
                                                        db.open();
                                                        if(db.isIncloseGroup(id)!=1){
                                                            //Contact not exists in closegroup table
                                                            //Not Going to add
                                                            db.close();
                                                            continue;
                                                        }else{db.close();}
                                                    }

                                                    double userLat = Double.parseDouble(Maplat);
                                                    double userLong = Double.parseDouble(Maplong);

                                                    String stringLat = ExtraClass.getStringPref("latitude", Mapp.getStaticAppContext(), 0);
                                                    String stringLong = ExtraClass.getStringPref("longitude", Mapp.getStaticAppContext(), 0);
                                                    String Distance = "";
                                                    if (stringLat.isEmpty() || stringLong.isEmpty()) {
                                                    } else {
                                                        Double MAINLATITUDE = Double.valueOf(stringLat);
                                                        Double MAINLONGITUDE = Double.valueOf(stringLong);
                                                        Distance = ExtraClass.customFormat("###.##", ExtraClass.distance(userLat, userLong, MAINLATITUDE, MAINLONGITUDE, "K"));
                                                    }

                                                    Marker marker = googleMap.addMarker(new MarkerOptions().position(new LatLng(userLat, userLong)));
                                                    mapMarkerHashTable.put(marker.getId(), id);
                                                    mapMarkerHashTablePhoto.put(marker.getId(), pic);
                                                    if (name.equals(getString(R.string.underscorename)) || name.isEmpty()) {
                                                        // visibility false
                                                        marker.setVisible(false);
                                                    } else {
                                                        marker.setTitle(name);
                                                    }
                                                    if (id.equals(myid)) {
                                                        marker.setSnippet(interest + " (You)");
                                                    } else if (interest.length() > 0) {
                                                        marker.setSnippet(interest + " (" + Distance + " KM)");
                                                    } else {
                                                        marker.setSnippet("(" + Distance + " KM)");
                                                    }
                                                    //Own marker azure, male violet, others red
                                                    if (id.equals(myid)) {
                                                        marker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE));
                                                    } else {
                                                        if (gender.equalsIgnoreCase("male")) {
                                                            marker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_VIOLET));
                                                        } else {
                                                            marker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
                                                        }
                                                    }
                                                    if (id.equalsIgnoreCase(myid)) {
                                                        LatLng defaultLatLongZoom = new LatLng(userLat, userLong);
                                                        // After a fresh load the camera animates to the
                                                        // user's own marker. The cached path moves it
                                                        // instantly instead.
                                                        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(defaultLatLongZoom, 14.0F));
                                                        marker.showInfoWindow();
                                                    }

                                                }

                                            }
                                        }
                                        // The reply is cached only after the whole array has been
                                        // parsed. A malformed reply leaves the previous cache in
                                        // place for the fallback below.
                                        ExtraClass.storeStringPref("mapuser4", data, Mapp.getStaticAppContext(), 0);
                                        ExtraClass.storeStringPref("map2refresh", "false", Mapp.getStaticAppContext(), 0);
                                        // Clearing MAPREFRESH means later map loads use the new
                                        // cache until a refresh is asked for again.
                                        MAPREFRESH = "";
                                        ExtraClass.makeToast("Map refreshed.", Mapp.getStaticAppContext());

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        //Not a map reply: load map from locally stored data, as on failure
                                        ExtraClass.makeTextDialog(getStaticAppCompatActivity(), "Problem", getString(R.string.problem));
                                        // googleMap.clear() and xmppMapUsers have already run by
                                        // this point, so the cached JSON markers are drawn on top
                                        // of the local markers.
                                        GenerateMapMarkers(getStaticAppCompatActivity(), ExtraClass.getStringPref("mapuser4", Mapp.getStaticAppContext(), 0), googleMap);
                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                    // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                                    ExtraClass.makeTextDialog(getStaticAppCompatActivity(), "Problem", getString(R.string.problem));
                                    // On failure the map has not been cleared. It gets the local
                                    // markers and then the cached array, which may be empty if
                                    // nothing was ever stored.
                                    HomeProgress.setVisibility(View.GONE);
                                    //If call fail load map from locally stored data
                                    xmppMapUsers(googleMap);
                                    String MapData = ExtraClass.getStringPref("mapuser4", Mapp.getStaticAppContext(), 0);
                                    GenerateMapMarkers(getStaticAppCompatActivity(), MapData, googleMap);

                                }

                                @Override
                                public void onRetry(int retryNo) {
                                    // called when request is retried
                                }
                            });
                        }





                    }//onMapReady
                });

            }
            else if(PageNumber == 1){
                //First page: posts
                rootView = inflater.inflate(R.layout.fragment_tableview, container, false);

                // The posts page loads 20 rows, and GlobalRootViewPosts is kept for pushed
                // entries.
                LoadLastPostsLimit("20","last",rootView);
                GlobalRootViewPosts = rootView;
                final NestedScrollView nestedScrollView = (NestedScrollView) rootView.findViewById(R.id.homeScroll);
                nestedScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener(){
                    public void onScrollChange   (NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY){
                        // We take the last son in the scrollview
                        View view = nestedScrollView.getChildAt(nestedScrollView.getChildCount() - 1);

                        // Distance from the bottom of the scroll content to the bottom of the
                        // visible area. For example, content bottom 2000, height 800 and scrollY
                        // 1195 give 5, which is within the 10-pixel tolerance and triggers a load.
                        int distanceToEnd = (view.getBottom() - (nestedScrollView.getHeight() + nestedScrollView.getScrollY()));

                        // bottom reached, with a small tolerance
                        if (distanceToEnd <= 10 )
                        {
                            // Load older entries on reaching the bottom
                            ExtraClass.console("bottom reached");
                            // This can run on several scroll events in a row near the bottom. Each
                            // run moves TIMESTAMP on, so each call reads a further batch.
                            getOldPosts(rootView);

                        }
                    }
                });

            }else if(PageNumber == 3){
                //Third page: notifications
                rootView = inflater.inflate(R.layout.fragment_notifications, container, false);
                // The notifications page loads 30 rows, and getOldNotifications continues from
                // NOTIFICATION_COUNTER.
                LoadLastNotificationsLimit("30","last",rootView);
                GlobalRootViewNotification = rootView;
                final NestedScrollView NotificationnestedScrollView = (NestedScrollView) rootView.findViewById(R.id.homeScroll);
                NotificationnestedScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener(){
                    public void onScrollChange   (NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY){
                        // We take the last son in the scrollview
                        View view = NotificationnestedScrollView.getChildAt(NotificationnestedScrollView.getChildCount() - 1);

                        int distanceToEnd = (view.getBottom() - (NotificationnestedScrollView.getHeight() + NotificationnestedScrollView.getScrollY()));

                        // bottom reached, with a small tolerance
                        if (distanceToEnd <= 10 )
                        {
                            // Load older entries on reaching the bottom
                            ExtraClass.console("bottom reached");
                            getOldNotifications(rootView);

                        }
                    }
                });
            }else{
                //Second page: connections
                rootView = inflater.inflate(R.layout.fragment_following_user, container, false);
                // The connections page loads 20 rows and adds an email search that inserts a found
                // user at the top.
                LoadConnectionsLimit("20","last",rootView);
                final EditText inviteText = (EditText) rootView.findViewById(R.id.inviteEdittext);
                final ProgressBar progressBarSearch = (ProgressBar) rootView.findViewById(R.id.progressBarSearch);
                final ImageView searchUser = (ImageView) rootView.findViewById(R.id.search_user_mail);
                final View pageView = rootView;
                searchUser.setOnClickListener(new View.OnClickListener() {
                    @SuppressWarnings("deprecation")
                    public void onClick(View v) {
                        String emailAddr = inviteText.getText().toString();
                        ExtraClass.console(emailAddr);
                        // gettting mail address and sending it to web service to validate
                        // response will be of json jsonUser if exists then show it
                        if(ExtraClass.isEmailValid(emailAddr)){
                            AsyncHttpClient client = new AsyncHttpClient();
                            // Creating an object of RequestParams
                            RequestParams params = new RequestParams();
                            params.add("mail",emailAddr);
                            ExtraClass.visible(progressBarSearch);
                            client.post("https://mapservice.example/android/getuser.php", params, new AsyncHttpResponseHandler() {

                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                                    ExtraClass.console(ExtraClass.byte2string(responseBody));
                                    try {
                                        JSONObject jsonUser = new JSONObject(ExtraClass.byte2string(responseBody));
                                        // A reply can carry an "id" record, an "fbid" record, or
                                        // both. Each is handled the same way, and a match with the
                                        // user's own id stops with "It's you." and skips the rest.
                                        if(!jsonUser.isNull("id")){
                                            String id = jsonUser.getString("id");
                                            if(id.equalsIgnoreCase(MainActivity.id)){
                                                ExtraClass.makeToast("It's you.",Mapp.getStaticAppContext());
                                                ExtraClass.gone(progressBarSearch);
                                                return;
                                            }else{
                                                String name = ExtraClass.makeCapital(jsonUser.getString("name"));
                                                String pic = jsonUser.getString("pic");
                                                // The view entry uses Unix seconds as its time,
                                                // while the stored row uses ExtraClass.timestamp().
                                                ExtraClass.HomeAddViewPager(getStaticAppCompatActivity(), id, name, pic, "You may follow " + name + ".", "", String.valueOf(System.currentTimeMillis() / 1000L), "14", "start", pageView);
                                                MyDatabase db = new MyDatabase(HomeActivity.getStaticAppCompatActivity());
                                                db.open();
                                                // Deleting before inserting keeps one row per user
                                                // id, so searching for the same person twice does
                                                // not duplicate them.
                                                db.deleteMapUser(id);
                                                db.insertMapuser(id, name, pic, "You may follow " + name + ".", "0", "0", "", ExtraClass.timestamp(), "14");
                                                db.close();
                                            }
                                        }
                                        if(!jsonUser.isNull("fbid")){
                                            String id = jsonUser.getString("fbid");
                                            if(id.equalsIgnoreCase(MainActivity.id)){
                                                ExtraClass.makeToast("It's you.",Mapp.getStaticAppContext());
                                                ExtraClass.gone(progressBarSearch);
                                                return;
                                            }else{
                                                String name = ExtraClass.makeCapital(jsonUser.getString("fbname"));
                                                String pic = jsonUser.getString("fbpic");
                                                ExtraClass.HomeAddViewPager(getStaticAppCompatActivity(), id, name, pic, "You may follow " + name + ".", "", String.valueOf(System.currentTimeMillis() / 1000L), "14", "start", pageView);
                                                MyDatabase db = new MyDatabase(HomeActivity.getStaticAppCompatActivity());
                                                db.open();
                                                db.deleteMapUser(id);
                                                db.insertMapuser(id, name, pic, "You may follow " + name + ".", "0", "0", "", ExtraClass.timestamp(), "14");
                                                db.close();
                                            }
                                        }
                                        // The progress bar is hidden here after a normal reply, by
                                        // the early returns for the user's own id, and in both
                                        // failure paths.
                                        ExtraClass.gone(progressBarSearch);

                                    } catch (JSONException e) {
                                        // Any reply that is not a JSON object, such as an empty
                                        // result, is shown as "No result found."
                                        ExtraClass.makeToast("No result found.",Mapp.getStaticAppContext());
                                        e.printStackTrace();
                                        ExtraClass.gone(progressBarSearch);
                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                                    // When Http response code is '404'
                                    // response code '500'
                                    ExtraClass.gone(progressBarSearch);
                                }

                            });

                        }else{
                            ExtraClass.makeToast("Enter valid email",Mapp.getStaticAppContext());
                        }

                    }
                });

                GlobalRootViewConnection = rootView;
                final NestedScrollView nestedScrollViewConnection = (NestedScrollView) rootView.findViewById(R.id.homeScroll);
                nestedScrollViewConnection.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener(){
                    public void onScrollChange   (NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY){
                        // We take the last son in the scrollview
                        View view = nestedScrollViewConnection.getChildAt(nestedScrollViewConnection.getChildCount() - 1);

                        int distanceToEnd = (view.getBottom() - (nestedScrollViewConnection.getHeight() + nestedScrollViewConnection.getScrollY()));
                        // bottom reached, with a small tolerance
                        if (distanceToEnd <= 10 )
                        {
                            // Load older entries on reaching the bottom
                            ExtraClass.console("connections bottom reached");
                            // LoadOldConnectionsLimit pages by CONNECTIONS_COUNTER, which counts
                            // hidden rows, so each trigger continues after the last row read.
                            LoadOldConnectionsLimit(rootView);

                        }
                    }
                });
            }


            return rootView;
        }

        @Override
        public void onActivityCreated (Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // This and onResume below only log the section number.
            int TabNumber = getArguments().getInt(ARG_SECTION_NUMBER);
            ExtraClass.console("PageView changed "+ TabNumber);

        }
        public void onResume() {

            super.onResume();
            int TabNumber = getArguments().getInt(ARG_SECTION_NUMBER);
            ExtraClass.console("PageView changed onResume" + TabNumber);

        }

    }

    /**
     * Keeps the static mService and mBound in step with the bind made in onResume.
     * onServiceDisconnected only runs when the service connection is lost, so onPause clears
     * mBound itself.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            XMPPService.LocalBinder binder = (XMPPService.LocalBinder) service;
            // The cast works because XMPPService returns its LocalBinder from onBind, which makes
            // this an in-process bind.
            mService = binder.getService();
            mBound = true;
        }

        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };

    // Once the message is received from backend server message will be received here
    private BroadcastReceiver GCMUiReceiver = new BroadcastReceiver() {
        // Handles broadcasts with the "unique_name" action while the activity is resumed. A
        // "follow" extra only shows a toast. Otherwise the extras become a new entry inserted with
        // "start" into the page for CURRENT_TAB_INDEX. On the map tab, index 3, nothing is
        // inserted, but the sound still plays.
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getStringExtra("follow")!=null){
                //Follow Message received successfully
                String status = intent.getStringExtra("follow");
                // Only "success" and "unfollowed" produce a toast. Other follow values are
                // ignored.
                if(status.equalsIgnoreCase("success")){
                    ExtraClass.makeToast("Following now.", Mapp.getStaticAppContext());
                }
                else if(status.equalsIgnoreCase("unfollowed")){
                    ExtraClass.makeToast("Unlinked.", Mapp.getStaticAppContext());
                }
            }else{
                String message = intent.getStringExtra("message");
                String id = intent.getStringExtra("id");
                String name = intent.getStringExtra("name");
                String pic = intent.getStringExtra("pic");
                String post = intent.getStringExtra("post");
                String img = intent.getStringExtra("img");
                String time = intent.getStringExtra("time");
                String _id = intent.getStringExtra("_id");

                // Indexes 0 to 2 match GlobalRootViewPosts, GlobalRootViewConnection and
                // GlobalRootViewNotification. All three use HomeAddViewPager, even though the
                // notification loaders use HomeAdd.
                if(CURRENT_TAB_INDEX == 0){
                    ExtraClass.HomeAddViewPager(getStaticAppCompatActivity(), id, name, pic, post, img, time, _id, "start",PlaceholderFragment.GlobalRootViewPosts);
                }
                else if(CURRENT_TAB_INDEX == 1){
                    ExtraClass.HomeAddViewPager(getStaticAppCompatActivity(), id, name, pic, post, img, time, _id, "start",PlaceholderFragment.GlobalRootViewConnection);
                }
                else if(CURRENT_TAB_INDEX == 2){
                    ExtraClass.HomeAddViewPager(getStaticAppCompatActivity(), id, name, pic, post, img, time, _id, "start",PlaceholderFragment.GlobalRootViewNotification);
                }

                //Play notification sound unless disabled
                ExtraClass.beepSound(getApplicationContext());

                ExtraClass.console("GCM HomeActivity => "+message);
            }

        }
    };

}
