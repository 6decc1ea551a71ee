/*
 * Shows one user's profile. It reads the id and name from the launching intent, posts them with
 * the stored own id to a server, and fills the name, interest, gender, distance, view count, photo
 * and posts from the JSON reply. Once that load succeeds, a menu item or a view click toggles a
 * hidden map fragment, which marks the profile's location and the stored own location when ready.
 * While resumed, the activity listens for follow-status broadcasts and binds to XMPPService, which
 * the follow, closegroup and unlink dialog actions use.
 */
package com.galmevex.galmevex;

import android.Manifest;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends AppCompatActivity implements OnMapReadyCallback {
    /**
     * Static, so every instance of this activity shares them; the mConnection callbacks set them
     * and onPause clears them.
     */
    public static XMPPService mService;
    public static boolean mBound = false;
    /**
     * Holds the result of bindService so that onPause calls unbindService only when a bind request
     * was accepted.
     */
    private boolean mBinding = false;
    //intent variable
    public String PROFILEID = "";
    public String PROFILENAME = "";
    /**
     * Starts as "0.0" so that Double.parseDouble in onMapReady always has a parseable value; a
     * successful load replaces it with the server's "lat" and "long" strings.
     */
    public String PROFILELAT = "0.0";
    public String PROFILELONG = "0.0";
    public String myid = "";
    public String PROFILEPIC = "";
    /**
     * Becomes true only at the end of a fully parsed reply, and the map toggle does nothing until
     * then, so onMapReady never runs on the default coordinates from a failed load.
     */
    public boolean ISPROFILELOADED = false;
    //MAP Variable
    public boolean map2Show = true;
    MapFragment fragmentMap;
    public ScrollView scrollViewProfile;
    /**
     * Bind callbacks. The IBinder is cast to XMPPService.LocalBinder, so the service must return
     * that binder type.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // bound to XMPPService: cast the IBinder and get the service instance
            XMPPService.LocalBinder binder = (XMPPService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
        }

        public void onServiceDisconnected(ComponentName className) {
            mBound = false;
        }
    };
    /**
     * Registered in onResume for the action "unique_name". It shows a toast only when the "follow"
     * extra is "success" or "unfollowed", compared case-insensitively; any other value is ignored.
     */
    private BroadcastReceiver GCMUiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Checks for null first, so equalsIgnoreCase is never called on a missing extra.
            if (intent.getStringExtra("follow") != null) {
                String status = intent.getStringExtra("follow");
                if (status.equalsIgnoreCase("success"))
                    ExtraClass.makeToast("Following now.", Mapp.getStaticAppContext());
                else if (status.equalsIgnoreCase("unfollowed"))
                    ExtraClass.makeToast("Unlinked.", Mapp.getStaticAppContext());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });
        fab.hide();
        ExtraClass.GreenStatusBar(this);
        //get intent extra
        Bundle extras = getIntent().getExtras();
        // The launching intent must carry "id" and "name". The name also serves as the title, the
        // action-bar text and the fallback when the server returns an empty name.
        PROFILEID = extras.getString("id");
        PROFILENAME = extras.getString("name");
        ISPROFILELOADED = false;
        setTitle(ExtraClass.makeCapital(PROFILENAME));
        //set title ans subtitle
        ActionBar ab = getSupportActionBar();

        // Builds a custom action-bar view holding a bold, white, single-line name cut with an
        // ellipsis at the end, plus a hidden TextView with the id lastseen.
        ActionBar.LayoutParams customLayoutParams = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.WRAP_CONTENT);
        LinearLayout linearLayout = new LinearLayout(getApplicationContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(customLayoutParams);
        TextView chatPersonName = new TextView(getApplicationContext());
        chatPersonName.setLayoutParams(customLayoutParams);
        chatPersonName.setText(PROFILENAME);
        chatPersonName.setTextColor(Color.WHITE);
        chatPersonName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        chatPersonName.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        chatPersonName.setEllipsize(TextUtils.TruncateAt.END);
        chatPersonName.setSingleLine(true);
        // setDisplayOptions(int) replaces every display flag with only DISPLAY_SHOW_CUSTOM, so the
        // default title is not drawn. The home-as-up call further down adds the back arrow back on
        // top of that.
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        linearLayout.addView(chatPersonName);
        TextView lastSeen = new TextView(getApplicationContext());
        lastSeen.setId(R.id.lastseen);
        lastSeen.setVisibility(View.GONE);
        linearLayout.addView(lastSeen);
        //enable back
        ab.setCustomView(linearLayout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Sends the viewed profile's id and the caller's own id from preferences. The response
        // handler below runs later, after onCreate has finished, so the fields assigned at the end
        // of onCreate are already set when it reads them.
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.add("id", PROFILEID);
        myid = ExtraClass.getStringPref("id", getApplicationContext(), 0);
        params.add("myid", myid);
        client.post("https://app-server.example/android/getprofile.php", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // Every required key is read with getString, so a missing key throws
                // JSONException. The catch then hides the progress bar and sets the title to "No
                // Information"; the profile layout stays hidden and ISPROFILELOADED stays false.
                String data = ExtraClass.byte2string(response);
                ExtraClass.console(".php " + data);
                TextView profileName = (TextView) findViewById(R.id.profilename);
                TextView profileInterest = (TextView) findViewById(R.id.profileinterest);
                ImageView profilePhoto = (ImageView) findViewById(R.id.profilephoto);
                TextView profileGender = (TextView) findViewById(R.id.profilegender);
                TextView profileDistance = (TextView) findViewById(R.id.profiledistance);
                LinearLayout profile = (LinearLayout) findViewById(R.id.profile);
                ProgressBar ProfileprogressBar = (ProgressBar) findViewById(R.id.profileProgressBar);
                final TextView profileView = (TextView) findViewById(R.id.pageview);
                final LinearLayout layout = (LinearLayout)findViewById(R.id.profileposttable);
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(data);
                    String name = jsonObject.getString("name");
                    if (name.length() < 1)
                        name = PROFILENAME;
                    String interest = jsonObject.getString("interest");
                    String lat = jsonObject.getString("lat");
                    // Saved in fields so that onMapReady can place the marker long after this
                    // callback has returned.
                    PROFILELAT = lat;
                    String longitude = jsonObject.getString("long");
                    PROFILELONG = longitude;
                    final String pic = jsonObject.getString("pic");
                    String gender = jsonObject.getString("gender");
                    String pageview = jsonObject.getString("view");
                    //set controls
                    profileName.setText(ExtraClass.makeCapital(name));
                    // An empty interest is replaced by a default line built from the app name.
                    if (interest.isEmpty())
                        profileInterest.setText("Using " + getString(R.string.app_name) + " now!!");
                    else
                        profileInterest.setText(interest);
                    profileGender.setText("Gender : " + ExtraClass.makeCapital(gender));

                    //create layout dynamically of follow and sms button
                    //create linear layout
                    LinearLayout postButtonsLayout = new LinearLayout(getApplicationContext());
                    // Builds a horizontal row with a follow icon and a chat icon, sharing one
                    // WRAP_CONTENT LayoutParams.
                    postButtonsLayout.setOrientation(LinearLayout.HORIZONTAL);
                    postButtonsLayout.setPadding(0, 0, 0, 0);
                    postButtonsLayout.setGravity(Gravity.CENTER_HORIZONTAL);

                    LinearLayout.LayoutParams postButtonsLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    postButtonsLayoutParam.setMargins(0, 0, 0, 0);

                    //create button for sms
                    ImageView sms = new ImageView(getApplicationContext());
                    sms.setImageResource(R.mipmap.ic_chat);
                    sms.setPadding(0, 0, 0, 0);
                    sms.setLayoutParams(postButtonsLayoutParam);
                    //call chat activity
                    sms.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            // Opens ChatActivity with only the id and name; messageProfile also
                            // passes the picture.
                            Intent chatIntent = new Intent(getApplicationContext(), ChatActivity.class);
                            chatIntent.putExtra("id", PROFILEID);
                            chatIntent.putExtra("name", PROFILENAME);
                            startActivity(chatIntent);
                        }
                    });
                    //create follow button

                    ImageView follow = new ImageView(getApplicationContext());
                    follow.setImageResource(R.mipmap.ic_add_follow);
                    follow.setPadding(0, 0, 0, 0);
                    follow.setLayoutParams(postButtonsLayoutParam);
                    // Only while this activity's binding flag is set, asks HomeActivity's XMPP
                    // service to follow or unfollow through pubsub. It passes the picture from
                    // this reply.
                    follow.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            //follow/un-follow user
                            if (mBound)
                                HomeActivity.mService.methodPubSub(PROFILEID, PROFILENAME, pic);
                        }
                    });

                    //add in layout for follow and message button
                    MainActivity.id = ExtraClass.getStringPref("id", Mapp.getStaticAppContext(), 0);
                    // The own id is reloaded into MainActivity.id. The icons are added only when
                    // that id is non-null and differs from the profile id (ignoring case). On
                    // one's own profile, the layout's follow and message buttons are hidden
                    // instead.
                    if (MainActivity.id != null && !MainActivity.id.equalsIgnoreCase(PROFILEID)) {
                        postButtonsLayout.addView(follow);
                        postButtonsLayout.addView(sms);

                    } else {
                        ExtraClass.gone(findViewById(R.id.profileFollowBtn));
                        ExtraClass.gone(findViewById(R.id.profileMessageBtn));
                    }
                    // Distance is computed in kilometres from the profile coordinates to the own
                    // coordinates stored in preferences, then formatted with the pattern "###.##".
                    double userLat = Double.parseDouble(lat);
                    double userLong = Double.parseDouble(longitude);
                    Double MAINLATITUDE = Double.valueOf(ExtraClass.getStringPref("latitude", getApplicationContext(), 0));
                    Double MAINLONGITUDE = Double.valueOf(ExtraClass.getStringPref("longitude", getApplicationContext(), 0));
                    String Distance = ExtraClass.customFormat("###.##", ExtraClass.distance(userLat, userLong, MAINLATITUDE, MAINLONGITUDE, "K"));
                    profileDistance.setText("Distance : " + Distance + " KM");
                    profileView.setText("Profile view : " + pageview);

                    //show posts if availble
                    ExtraClass.console(String.valueOf(jsonObject.isNull("posts")));
                    // isNull is true both for a missing key and for a JSON null, so a profile
                    // without posts skips the loop entirely.
                    if (!jsonObject.isNull("posts")) {
                        String posts = jsonObject.getString("posts");
                        JSONArray jsonArray = new JSONArray(posts);

                        // each post takes three entries: text, timestamp, image link
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // Posts arrive as one flat array of triples: text, timestamp, image
                            // link. With 6 entries, i = 0 and i = 3 start posts, reading indexes
                            // 1,2 and 4,5. If the length is not a multiple of 3, get(tm) or
                            // get(imglnk) throws JSONException on the last partial triple, and
                            // control goes to the catch.
                            if (i % 3 == 0) {

                                // Uses the activity context. Linkify.ALL makes web links, e-mail
                                // addresses and phone numbers in the text tappable.
                                final TextView post = new TextView(ProfileActivity.this);
                                final String postText = jsonArray.get(i).toString();
                                post.setText(postText);
                                post.setPadding(10, 0, 0, 0);
                                post.setTextSize(16);
                                post.setTextColor(Color.BLACK);
                                post.setLinksClickable(true);
                                post.setClickable(true);
                                Linkify.addLinks(post, Linkify.ALL);
                                TextView Timeago = new TextView(getApplicationContext());
                                final int tm = i + 1;
                                final int imglnk = i + 2;
                                String time = ExtraClass.Timestamp2Date(jsonArray.get(tm).toString());
                                Timeago.setText(time);
                                Timeago.setPadding(10, 0, 0, 0);
                                Timeago.setTextSize(12);
                                Timeago.setTextColor(Color.GRAY);
                                // Stacks the post text, the converted timestamp and an optional
                                // image vertically, with 16px padding.
                                final LinearLayout tableRow = new LinearLayout(getApplicationContext());
                                tableRow.setLayoutParams(new android.app.ActionBar.LayoutParams(android.app.ActionBar.LayoutParams.MATCH_PARENT, android.app.ActionBar.LayoutParams.WRAP_CONTENT));
                                tableRow.setOrientation(LinearLayout.VERTICAL);
                                tableRow.addView(post);
                                tableRow.addView(Timeago);
                                tableRow.setPadding(16, 16, 16, 16);
                                ImageView imageView = new ImageView(getApplicationContext());
                                imageView.setAdjustViewBounds(true);
                                imageView.setPadding(10, 10, 10, 10);

                                String imageLink = jsonArray.get(imglnk).toString();
                                //rounded image
                                Transformation Transradius = new RoundedTransformationBuilder()
                                        .borderColor(Color.parseColor("#e1e1e1"))
                                        .borderWidthDp(0)
                                        .cornerRadiusDp(5)
                                        .oval(false)
                                        .build();
                                // The image is requested only for a non-empty link, with 5dp
                                // rounded corners and no border width.
                                if (imageLink.length() > 0) {
                                    Picasso.with(getApplicationContext()).load(jsonArray.get(imglnk).toString()).transform(Transradius).into(imageView);
                                }
                                tableRow.addView(imageView);

                                //create dumy view
                                View v = new View(getApplicationContext());
                                // A 1px-high, full-width, light grey view. The post data,
                                // including the raw timestamp, type "3" and "last", is passed to
                                // ExtraClass.HomeAddViewPager along with scrollViewProfile.
                                v.setLayoutParams(new android.app.ActionBar.LayoutParams(android.app.ActionBar.LayoutParams.MATCH_PARENT, 1));
                                v.setBackgroundColor(Color.parseColor("#f1f1f1"));

                                //call home add view pager
                                ExtraClass.HomeAddViewPager(ProfileActivity.this, PROFILEID, name, pic, postText, imageLink, jsonArray.get(tm).toString(), "3", "last", scrollViewProfile);
                            }
                        }
                    }

                    //set photo
                    if (pic.length() > 0) {
                        // We scale for density
                        float scale = getApplicationContext().getResources().getDisplayMetrics().density;
                        // Converts 120dp to pixels, rounded to nearest. At density 2.0 this gives
                        // 240.5, so 240px, and the radius is 120. The photo is resized and
                        // center-cropped to that square, with the launcher icon as placeholder and
                        // error image.
                        int dpWidthInPx = (int) (120 * scale + 0.5f);
                        int radius = dpWidthInPx / 2;

                        Transformation transformation = new RoundedTransformationBuilder()
                                .borderColor(Color.parseColor("#e1e1e1"))
                                .borderWidthDp(0)
                                .cornerRadiusDp(radius)
                                .oval(false)
                                .build();

                        // Asynchronous
                        Picasso
                                .with(getApplicationContext())
                                .load(pic)
                                .error(R.mipmap.ic_launcher)
                                .placeholder(R.mipmap.ic_launcher)
                                .resize(dpWidthInPx, dpWidthInPx)
                                .centerCrop()
                                .transform(transformation)
                                .into(profilePhoto);

                        // Kept so that messageProfile and followProfile can pass the picture on.
                        // It stays "" when the reply has no picture.
                        PROFILEPIC = pic;
                    }
                    // Reached only after every field and post has been handled; it reveals the
                    // profile, drops the spinner and enables the map toggle.
                    ExtraClass.visible(profile);
                    ExtraClass.gone(ProfileprogressBar);
                    ISPROFILELOADED = true;
                } catch (JSONException e) {
                    e.printStackTrace();
                    ExtraClass.gone(ProfileprogressBar);
                    setTitle("No Information");
                }
            }

            // Only shows a toast. The spinner keeps showing and ISPROFILELOADED stays false, so
            // the map cannot be opened.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                ExtraClass.makeToast(getString(R.string.netfail), getApplicationContext());
            }

            @Override
            public void onRetry(int retryNo) {

            }
        });

        // The map fragment is declared in the layout and hidden at start; mapProfile and the menu
        // item show it.
        fragmentMap = (MapFragment) getFragmentManager()
                .findFragmentById(R.id.profilemap);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.hide(fragmentMap);
        ft.commit();
        scrollViewProfile = (ScrollView) findViewById(R.id.scrollViewProfile);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The my-location layer is turned on only when fine or coarse location permission is
        // already granted; no permission is requested here.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            googleMap.setMyLocationEnabled(true);
        // Enable / Disable zooming controls
        googleMap.getUiSettings().setZoomControlsEnabled(true);
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
            }
        });

        // Reads the coordinates saved from the server reply. The own coordinates come from the
        // "latitude" and "longitude" preferences.
        double userLat = Double.parseDouble(PROFILELAT);
        double userLong = Double.parseDouble(PROFILELONG);
        Double MAINLATITUDE = Double.valueOf(ExtraClass.getStringPref("latitude", getApplicationContext(), 0));
        Double MAINLONGITUDE = Double.valueOf(ExtraClass.getStringPref("longitude", getApplicationContext(), 0));
        String Distance = ExtraClass.customFormat("###.##", ExtraClass.distance(userLat, userLong, MAINLATITUDE, MAINLONGITUDE, "K"));
        // For someone else's profile: a yellow marker titled with the name, a snippet with the km
        // distance, the camera zoomed to 14 on them, the info window opened, and a gray geodesic
        // line from the own position to theirs.
        if (!PROFILEID.equalsIgnoreCase(myid)) {
            Marker marker = googleMap.addMarker(new MarkerOptions().position(
                    new LatLng(userLat, userLong)));
            marker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_YELLOW));
            marker.setTitle(PROFILENAME);
            marker.setSnippet("(" + Distance + " KM)");
            // zooming on map
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng(userLat, userLong), 14f));
            marker.showInfoWindow();
            googleMap.addPolyline(new PolylineOptions().geodesic(true)
                    .color(Color.GRAY)
                    .add(new LatLng(MAINLATITUDE, MAINLONGITUDE))
                    .add(new LatLng(userLat, userLong)));

        }
        // The azure "You" marker is always added. The camera centers on it only for one's own
        // profile, because otherwise it is already on the other user.
        Marker Yourmarker = googleMap.addMarker(new MarkerOptions().position(
                new LatLng(MAINLATITUDE, MAINLONGITUDE)));
        Yourmarker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE));
        Yourmarker.setTitle("You");
        if (PROFILEID.equalsIgnoreCase(myid))
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng(MAINLATITUDE, MAINLONGITUDE), 14f));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_profile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the map item is handled here; any other item, such as home-as-up, goes to the
        // superclass.
        boolean handled = true;
        if (item.getItemId() == R.id.action_open_map) {
            //map action
            if (ISPROFILELOADED) {
                // Anything other than ConnectionResult.SUCCESS from the Play Services check shows
                // an update recommendation instead of the map.
                if (ExtraClass.googleServiceCheck(getApplicationContext()) != ConnectionResult.SUCCESS) {
                    //show alert for update play service
                    ExtraClass.DialogOkNo(this, "Recommendation", "Update Google Play Service to show the map.", 0);
                } else {
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    // Shows or hides the fragment in its own transaction. getMapAsync is called on
                    // each show, so onMapReady runs again and adds its markers and line to the
                    // map.
                    if (map2Show) {
                        //enable google map
                        ft.show(fragmentMap);
                        ft.commit();
                        fragmentMap.getMapAsync(this);
                        map2Show = false;
                    } else {
                        //disable map
                        ft.hide(fragmentMap);
                        ft.commit();
                        map2Show = true;
                    }
                }
            }
        } else
            handled = super.onOptionsItemSelected(item);
        return handled;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on the application context, and onPause unregisters it on the same context.
        // The two calls must stay paired, or unregistering throws.
        getApplicationContext().registerReceiver(GCMUiReceiver,
                new IntentFilter("unique_name"));
        Intent intent = new Intent(this, XMPPService.class);
        // BIND_AUTO_CREATE starts the service if it is not running; the return value tells onPause
        // whether to unbind.
        mBinding = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getApplicationContext().unregisterReceiver(GCMUiReceiver);
        // Unbinding clears both flags at once. Because mBound is static, this also affects any
        // other instance of this activity.
        if (mBinding) {
            unbindService(mConnection);
            mBinding = mBound = false;
        }
    }

    //text view click event to open dynamic map

    public void mapProfile(View view) {
        // Takes a View so it can act as a click handler. It repeats the menu item's toggle: it
        // does nothing until the profile is loaded, then shows or hides the map.
        if (ISPROFILELOADED) {
            if (ExtraClass.googleServiceCheck(getApplicationContext()) != ConnectionResult.SUCCESS) {
                //show alert for update play service
                ExtraClass.DialogOkNo(this, "Recommendation", "Update Google Play Service to show the map.", 0);
            } else {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                if (map2Show) {
                    //enable google map
                    ft.show(fragmentMap);
                    ft.commit();
                    fragmentMap.getMapAsync(this);
                    map2Show = false;
                } else {
                    //disable map
                    ft.hide(fragmentMap);
                    ft.commit();
                    map2Show = true;
                }
            }
        }
    }

    //call send/chat activity

    public void messageProfile(View view) {
        // Unlike the chat icon built in onSuccess, this also passes the picture saved from the
        // reply.
        Intent chatIntent = new Intent(getApplicationContext(), ChatActivity.class);
        chatIntent.putExtra("id", PROFILEID);
        chatIntent.putExtra("name", PROFILENAME);
        chatIntent.putExtra("pic", PROFILEPIC);
        startActivity(chatIntent);
    }

    //call dialog for eather follow/un-follow

    public void followProfile(View view) {
        //set dialog follow/
        AlertDialog.Builder builder = new AlertDialog.Builder(ProfileActivity.this);
        builder.setTitle(PROFILENAME);
        // Dialog choices by index: 0 adds to closegroup in the local database, 1 follows through
        // pubsub, 2 unlinks.
        builder.setItems(R.array.add_follow_button_menu, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The 'which' argument contains the index position
                // of the selected item
                if (which == 0) {
                    // Requires either HomeActivity's binding or this activity's. The closegroup is
                    // capped at 15: with 14 members the add succeeds, making 15, and the next
                    // attempt is refused. The user row is deleted before inserting, so re-adding
                    // the same user does not create a duplicate. The chat notice is sent only
                    // through this activity's own binding.
                    if (HomeActivity.mBound || mBound) {
                        MyDatabase db = new MyDatabase(getApplicationContext());
                        db.open();
                        //total users in closegroup
                        ExtraClass.console(String.valueOf(db.closeGroupNumber()));
                        if (db.closeGroupNumber() >= 15) {
                            db.close();
                            ExtraClass.makeToast("You can only add 15 people in closegroup.", getApplicationContext());
                        } else {
                            db.deleteMapUser(PROFILEID);
                            db.insertMapuser(PROFILEID, PROFILENAME, PROFILEPIC, "Added in closegroup.", "0", "0", "", String.valueOf(System.currentTimeMillis()), "15");
                            db.close();
                            ExtraClass.makeToast("Added in closegroup.", getApplicationContext());
                            if (mBound)
                                mService.methodForMessage("Added you in closegroup.", PROFILEID, "2");
                        }
                    }
                } else if (which == 1) {
                    //call pubsub
                    if (HomeActivity.mBound)
                        HomeActivity.mService.methodPubSub(PROFILEID, PROFILENAME, PROFILEPIC);
                    else if (mBound)
                        mService.methodPubSub(PROFILEID, PROFILENAME, PROFILEPIC);
                } else if (which == 2) {
                    //call un-link
                    if (HomeActivity.mBound)
                        HomeActivity.mService.methodUnlink(PROFILEID);
                    else if (mBound)
                        mService.methodUnlink(PROFILEID);
                }
            }
        });
        builder.show();
    }
}
