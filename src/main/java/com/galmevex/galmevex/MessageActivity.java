/*
 * Shows a list holding each sender id's latest message, read from the local message table into a
 * TableLayout, and pages further back on demand. onResume registers a broadcast receiver, binds
 * XMPPService and loads up to 300 rows. onPause undoes the receiver and the binding, so the two
 * must stay paired. Each load leaves the oldest shown time in TIMESTAMP, and the "more" button's
 * getOldPosts uses it as the cutoff for the next page. Incoming broadcasts either toast a follow
 * status or reload the whole list.
 */
package com.galmevex.galmevex;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;

public class MessageActivity extends AppCompatActivity {

    /**
     * Set from the binder in onServiceConnected. It is static and public, so other code can reach
     * the service through this class while mBound is true. It is not cleared on unbind, so mBound
     * is the flag to check before use.
     */
    public static XMPPService mService;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or the unbind in
     * onPause.
     */
    public static boolean mBound = false;
    /**
     * Holds the result of bindService in onResume. True means a binding was requested and must be
     * undone with unbindService, which onPause does only in that case.
     */
    private boolean mBinding = false;


    /**
     * Looked up again on each LoadLastPostsLimit call. getOldPosts appends to this same instance,
     * so LoadLastPostsLimit must run first or this is null.
     */
    public TableLayout tableLayout;

    /**
     * Counts the rows added to the table since it was last cleared. It is compared against
     * INTERVAL to decide whether a "more" button is appended.
     */
    int counter = 0;
    /**
     * Number of rows before a more button appears. It equals the 300 limit passed by onResume and
     * the receiver, so the first page shows the button only when it came back full.
     */
    int INTERVAL = 300;
    /**
     * Cutoff for the next page. Each loaded row's time overwrites it, and rows arrive newest
     * first, so after a load it holds the oldest shown time. The initial value is used only if
     * getOldPosts runs before any row was loaded.
     */
    String TIMESTAMP = "10000";

    /**
     * Defines callbacks for service binding, passed to bindService().
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to XMPPService, cast the IBinder and get
            // XMPPService instance
            XMPPService.LocalBinder binder = (XMPPService.LocalBinder) service;
            // The cast requires the service's binder to be its LocalBinder; getService then
            // returns the running instance.
            mService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Android calls this when the service's process is lost, not on unbindService.
            // mService keeps its old reference.
            mBound = false;
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        /*************set the status bar green **************/
        ExtraClass.GreenStatusBar(MessageActivity.this);

        GoogleApiClass appLocation = new GoogleApiClass(MessageActivity.this);
        appLocation.initialize();
//------------------------------------------------------
        String id = ExtraClass.getStringPref("id", getApplicationContext(), 0);
        RequestParams params = new RequestParams();
        params.put("id", id);
//-----------ScrollView --------------
        ScrollView view = (ScrollView) findViewById(R.id.homeScroll);

    }


//-------add values to tableLayout -----------


    public void LoadLastPostsLimit(final String LIMIT, final String SORT) {
        // Clearing the views and resetting counter together keeps counter equal to the rows now
        // shown, which the INTERVAL check relies on.
        tableLayout = (TableLayout) findViewById(R.id.homeTable);
        tableLayout.removeAllViews();
        counter = 0;

        // The Runnable is invoked with run(), not start(), so its body executes on the calling
        // thread and finishes before this method returns. The callers here are onResume and the
        // broadcast receiver, both on the main thread, so the views are added from that thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                MyDatabase db = new MyDatabase(getApplicationContext());
                db.open();
                // Returns one row per sender id, newest first, at most LIMIT rows. The column
                // order id, name, pic, post, img, time, _id is what the getString indexes below
                // rely on.
                Cursor c = db.getDistinctLastMessageLimit(LIMIT);

                ExtraClass.console("home data : " + c.toString());
                // An empty table skips both the rows and the more button, and the cursor is still
                // closed below.
                if (c.moveToFirst()) {
                    do {

                        final String uid = c.getString(0);
                        final String name = c.getString(1);
                        String pic = c.getString(2);
                        String post = c.getString(3);
                        String img = c.getString(4);
                        String time = c.getString(5);
                        // Rows come in time DESC order, so the last assignment leaves the oldest
                        // shown time here.
                        TIMESTAMP = time;
                        String _id = c.getString(6);

                        ExtraClass.HomeAdd(MessageActivity.this, uid, name, pic, post, img, time, _id, SORT, tableLayout);
                        counter++;

                    } while (c.moveToNext());
                    // Example: with LIMIT 300 and 300 sender ids, counter reaches 300 and a button
                    // is added. With 120 rows, no button is added.
                    if( counter >= INTERVAL){
                        Button moreBtn = new Button(getApplicationContext());
                        moreBtn.setText(R.string.button_more);
                        moreBtn.setTextColor(Color.GRAY);
                        moreBtn.setBackgroundColor(Color.WHITE);
                        moreBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                // The clicked button is passed along so getOldPosts can hide it
                                // before appending the next page.
                                getOldPosts(v);
                            }
                        });
                        TableLayout homeTable = (TableLayout) findViewById(R.id.homeTable);
                        homeTable.addView(moreBtn);

                    }

                }
                c.close();
                db.close();

            }

        }).run();
    }


    public void getOldPosts(final View view) {
        // Hiding the clicked button first means at most one visible more button, placed after the
        // newly added rows.
        view.setVisibility(View.GONE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                MyDatabase db = new MyDatabase(getApplicationContext());
                db.open();
                // For each sender id, returns the newest message whose time is below TIMESTAMP, at
                // most 40 rows. This page therefore continues below the oldest row already shown.
                Cursor c = db.getDistinctLastMessageTime(TIMESTAMP);

                ExtraClass.console("messageActivity data : " + c.toString());
                if (c.moveToFirst()) {
                    do {

                        final String uid = c.getString(0);
                        final String name = c.getString(1);
                        String pic = c.getString(2);
                        String post = c.getString(3);
                        String img = c.getString(4);
                        String time = c.getString(5);
                        TIMESTAMP = time;
                        String _id = c.getString(6);

                        // SORT is empty here, while the first load passes its own SORT value to
                        // HomeAdd.
                        ExtraClass.HomeAdd(MessageActivity.this, uid, name, pic, post, img, time, _id, "", tableLayout);
                        // counter is not reset here, so it keeps the running total of rows shown
                        // since the last full load.
                        counter++;

                    } while (c.moveToNext());


                    // Because counter carries over, after a full first page any later page with
                    // rows adds another button: 300 + 40 = 340, which is at least 300. A page with
                    // no rows adds none, which ends the paging.
                    if( counter >= INTERVAL){
                        Button moreBtn = new Button(getApplicationContext());
                        moreBtn.setText(R.string.button_more);
                        moreBtn.setTextColor(Color.GRAY);
                        moreBtn.setBackgroundColor(Color.WHITE);
                        moreBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                getOldPosts(v);
                            }
                        });
                        TableLayout homeTable = (TableLayout) findViewById(R.id.homeTable);
                        homeTable.addView(moreBtn);

                    }

                }
                c.close();
                db.close();
            }

        }).run();

    }


    public void makeToast(String message) {
        Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
    }


    @Override
    public void onResume() {
        super.onResume();
/***************set your app state to inbox **************************/
        ExtraClass.APP_STATE = "inbox";
/************Set static ID *******************************/
        MainActivity.id = ExtraClass.getStringPref("id", getApplicationContext(), 0);
/**************Load data from database **************************/
        LoadLastPostsLimit("300", "last");
/*************initialise the location client ************************/
        GoogleApiClass appLocation = new GoogleApiClass(MessageActivity.this);
        appLocation.initialize();
/***************register the GCM UI receiver*************************************************************/
        getApplicationContext().registerReceiver(GCMUiReceiver, new IntentFilter("unique_name"));
/**********************bind service *****************************/
        Intent intent = new Intent(this, XMPPService.class);
        // BIND_AUTO_CREATE creates the service if needed. mService is set later and
        // asynchronously, in onServiceConnected.
        mBinding = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so this
        // call must stay paired with the registration in onResume.
        getApplicationContext().unregisterReceiver(GCMUiReceiver);

/*****************set app state to paused *************************/

        ExtraClass.APP_STATE = "paused";
/*****************unbind service **************************************************************/
        if (mBinding) {
            unbindService(mConnection);
            // mBound is cleared here by hand because unbindService does not trigger
            // onServiceDisconnected.
            mBinding = mBound = false;
        }


    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_message, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            startActivity(new Intent(MessageActivity.this, SettingsActivity.class));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Receives broadcasts with the "unique_name" action only while the activity is between
     * onResume and onPause.
     */
    private BroadcastReceiver GCMUiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // A follow extra marks a follow-status broadcast. A status other than success or
            // unfollowed shows no toast.
            if (intent.getStringExtra("follow") != null) {
                String status = intent.getStringExtra("follow");
                if (status.equalsIgnoreCase("success")) {
                    ExtraClass.makeToast("Following now.", Mapp.getStaticAppContext());
                } else if (status.equalsIgnoreCase("unfollowed")) {
                    ExtraClass.makeToast("Unlinked.", Mapp.getStaticAppContext());
                }
            } else {
                String message = intent.getStringExtra("message");
                String uid = intent.getStringExtra("id");
                String name = intent.getStringExtra("name");
                String pic = intent.getStringExtra("pic");
                String post = intent.getStringExtra("post");
                String img = intent.getStringExtra("img");
                String time = intent.getStringExtra("time");
                String _id = intent.getStringExtra("_id");


                // The list is rebuilt from the database rather than from these extras. This also
                // resets paging to the first 300 rows.
                LoadLastPostsLimit("300", "last");
                ExtraClass.beepSound(getApplicationContext());

                ExtraClass.console("GCM => " + message);
            }
        }
    };


}
