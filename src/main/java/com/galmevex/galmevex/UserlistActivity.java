/*
 * Shows a table of map users built from two sources: rows from the local database and users from
 * the JSON list in the "mapuser4" preference, each with a distance from the stored location.
 * Database rows load in pages. rowsRead keeps the offset of the next page, and a "more" button is
 * added only when a page supplies at least INTERVAL displayed rows. While in the foreground, the
 * screen binds to XMPPService, exposing it through static fields, and listens for follow results
 * on the "unique_name" broadcast; onPause undoes both.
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
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;

public class UserlistActivity extends AppCompatActivity {

    /**
     * Both the database rows and the JSON users are appended to this one table by
     * ExtraClass.HomeAdd.
     */
    public TableLayout tableLayout;
    /**
     * counter counts the rows displayed in the current batch; INTERVAL (20) is how many a batch
     * needs before a "more" button is added.
     */
    int counter =0, INTERVAL = 20;
    /**
     * Static, so the bound service and its state are shared across instances and by other classes.
     * mService is set when binding completes, and mBound is cleared on disconnect and in onPause.
     */
    public static XMPPService mService;
    public static boolean mBound = false;
    /**
     * True only when bindService returned true, so onPause unbinds only a binding that exists.
     */
    private boolean mBinding = false;
    /**
     * Ends up holding the time column of the last database row read.
     */
    String TIMESTAMP="10000";
    int rowsRead = 0; //Map-user rows read so far, the offset of the next older page

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {

            // Bound to XMPPService, cast the IBinder and get the XMPPService instance
            XMPPService.LocalBinder binder = (XMPPService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;

        }
    };

    /**
     * Turns the "follow" extra into a toast: "success" and "unfollowed" each have a message, and
     * other values show nothing.
     */
    private BroadcastReceiver GCMUiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getStringExtra("follow") != null) {
                String status = intent.getStringExtra("follow");

                if(status.equalsIgnoreCase("success"))
                    ExtraClass.makeToast("Following now.", Mapp.getStaticAppContext());
                else  if(status.equalsIgnoreCase("unfollowed"))
                    ExtraClass.makeToast("Unlinked.", Mapp.getStaticAppContext());
            }
        }
    }; // Inner class end
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userlist);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ExtraClass.GreenStatusBar(UserlistActivity.this);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });
        // Hidden right after its listener is set, so the placeholder Snackbar action is never
        // reachable.
        fab.hide();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("People in map");

        tableLayout = (TableLayout) findViewById(R.id.homeTable);

        // The first page asks for up to 300 rows sorted "last". Because the load runs on this
        // thread, its rows are added before GenerateUserList's entries.
        LoadLastPostsLimit("300", "last");

        GenerateUserList();
    }

    public void LoadLastPostsLimit(final String LIMIT, final String SORT) {

        // run() is called directly instead of start(), so the body executes on the calling thread
        // and finishes before this method returns.
        new Thread(new Runnable() {

            public void run() {

                MyDatabase entry = new MyDatabase(getApplicationContext());
                entry.open();

                Cursor c = entry.getLastMapUserLimit(LIMIT);
                // Counts every returned row, including those filtered out below, so the next
                // page's offset skips them all.
                rowsRead = c.getCount();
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
                        //display data
                        ExtraClass.console("home " + uid + name + pic + post + img + time + _id + "\n");

                        // Only rows whose seventh column equals "5" are displayed and counted; the
                        // others still advance rowsRead.
                        if(_id.equalsIgnoreCase("5")) {
                            ExtraClass.HomeAdd(UserlistActivity.this, uid, name, pic, post, img, time, _id, SORT, tableLayout);
                            counter++;
                        }

                    } while (c.moveToNext());

                    // For example, 300 rows with 25 matches give counter 25, which is at least 20,
                    // so a button is added; with 12 matches there is no button and paging stops.
                    if (counter >= INTERVAL) {
                        TextView moreBtn = new TextView(getApplicationContext());
                        moreBtn.setText(R.string.button_more);
                        moreBtn.setTextColor(Color.RED);
                        moreBtn.setBackgroundColor(Color.WHITE);
                        moreBtn.setGravity(Gravity.CENTER_HORIZONTAL);
                        moreBtn.setPadding(0, 20, 0, 20);

                        moreBtn.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                getOldPosts(v);
                            }
                        });
                        TableLayout homeTable = (TableLayout) findViewById(R.id.homeTable);
                        homeTable.addView(moreBtn);
                    } // counter check end

                }// message check end
                c.close();
                entry.close();
            }
        }).run();
    }

    /**
     * Loads the next page of older rows when a "more" button is tapped. It appends those rows, and
     * possibly a new button, below the existing ones.
     */
    public void getOldPosts(View view) {

        // Hiding the tapped button keeps at most one visible "more" button, at the end of the
        // table.
        view.setVisibility(View.GONE);
        counter = 0;
        new Thread(new Runnable() {

            public void run() {

                MyDatabase entry = new MyDatabase(getApplicationContext());
                entry.open();

                // For example, a first load of 300 rows followed by a page of 40 leaves rowsRead
                // at 340 for the next request.
                Cursor c = entry.getOldLastMapUserLimit(rowsRead);
                rowsRead += c.getCount();

                ExtraClass.console("messageActivity data : " + c.toString());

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
                        //display data
                        if(_id.equalsIgnoreCase("5")) {
                            ExtraClass.HomeAdd(UserlistActivity.this, uid, name, pic, post, img, time, _id, "", tableLayout);
                            counter++;
                        }
                    } while (c.moveToNext());

                    if (counter >= INTERVAL) {
                        TextView moreBtn = new TextView(getApplicationContext());
                        moreBtn.setText(R.string.button_more);
                        moreBtn.setTextColor(Color.RED);
                        moreBtn.setBackgroundColor(Color.WHITE);
                        moreBtn.setGravity(Gravity.CENTER_HORIZONTAL);
                        moreBtn.setPadding(0, 20, 0, 20);

                        moreBtn.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                getOldPosts(v);
                            }
                        });
                        TableLayout homeTable = (TableLayout) findViewById(R.id.homeTable);
                        homeTable.addView(moreBtn);
                    } // counter check end

                }// message check end
                c.close();
                entry.close();
            }
        }).run();
    }

    /**
     * Reads a flat JSON array in groups of seven entries and adds one row per user that has an id
     * and both coordinates. The row's text is the distance from the stored location followed by "
     * KM ".
     */
    public void GenerateUserList() {

        String json = ExtraClass.getStringPref("mapuser4", getApplicationContext(),0);
        String id="",name="",gender="",jid="",latitude="",longitude="",Distance="",profilePic="";
        double userLat = 0, userLong = 0;

        try {

            JSONArray jsonarray = new JSONArray(json);

            String myid = ExtraClass.getStringPref("id", getApplicationContext(), 0);

            // each user takes 7 consecutive entries: id, name, gender, jid, latitude, longitude, picture
            for (int i = 0; i < jsonarray.length(); i++) {

                // Only indexes 0, 7, 14 and so on start a user, so 14 entries give two users. An
                // incomplete final group throws JSONException on the first missing index; rows
                // added before it stay.
                if(i%7 == 0) {

                     id = jsonarray.getString(i);
                     name = jsonarray.getString(i + 1);
                    // A blank name is shown as a run of underscores so the row is not empty.
                    if(name.length() < 1)
                        name = "__________";

                     gender = jsonarray.getString(i + 2);
                     jid = jsonarray.getString(i + 3);
                     latitude = jsonarray.getString(i + 4);
                     longitude = jsonarray.getString(i + 5);
                     profilePic = jsonarray.getString(i + 6);

                    if (!latitude.isEmpty() && !longitude.isEmpty() && !id.isEmpty() ) {
                        if(!latitude.isEmpty())
                            userLat = Double.parseDouble(latitude);

                        if(!longitude.isEmpty())
                            userLong = Double.parseDouble(longitude);

                        String stringLat = ExtraClass.getStringPref("latitude",getApplicationContext(),0);
                        String stringLong = ExtraClass.getStringPref("longitude",getApplicationContext(),0);

                        // Without a stored location, Distance is "" and the row text is only " KM
                        // ".
                        if(!stringLat.isEmpty() && !stringLong.isEmpty()) {
                            Double MAINLATITUDE = Double.valueOf(stringLat);
                            Double MAINLONGITUDE = Double.valueOf(stringLong);

                            Distance = ExtraClass.customFormat("###.##", ExtraClass.distance(userLat, userLong, MAINLATITUDE, MAINLONGITUDE, "K"));
                        } else
                            Distance = "";

                        if(id.equals(myid)) {

                        }

                        // Each row gets the current timestamp and the literal "_id" in place of
                        // database values.
                        ExtraClass.HomeAdd(this, id, name, profilePic, Distance + " KM ", "", ExtraClass.timestamp(), "_id", "", tableLayout);
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_userlist, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        // The share item opens InviteActivity; every other item, including Up, is passed to the
        // superclass.
        boolean retur=true;
        //noinspection SimplifiableIfStatement
        if (id == R.id.action_share_galmevex) {

            Intent intent = new Intent(UserlistActivity.this, InviteActivity.class);
            startActivity(intent);

        } else
            retur = super.onOptionsItemSelected(item);

        return  retur;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onResume() {
        super.onResume();

        // Registered on the application context, so it must be unregistered on the same context,
        // which onPause does.
        getApplicationContext().registerReceiver(GCMUiReceiver, new IntentFilter("unique_name"));
        // Bind to XMPPService
        Intent intent = new Intent(this, XMPPService.class);
        // BIND_AUTO_CREATE creates the service if it is not running.
        mBinding = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

    }

    @Override
    protected void onPause() {
        super.onPause();
        getApplicationContext().unregisterReceiver(GCMUiReceiver);
        if (mBinding) {
            unbindService(mConnection);
            // Both flags are cleared here because onServiceDisconnected is not called for a
            // deliberate unbind.
            mBinding = mBound = false;
        }
    }
}
