/*
 * Lets the user pick a place on a Google map and share it. Every camera move re-centres a hidden
 * draggable marker and starts a GetAddressTask, which reverse-geocodes the target in the
 * background, fills the static address and coordinate fields and updates the label. Confirming,
 * through the menu or saveMapData, runs storeMapLocationNames: it copies those statics into
 * preferences, publishes the coordinates over the bound XMPPService, and calls newLocationUpdate,
 * which reads the preferences back and posts them to the server. The service is bound in onResume
 * and released in onPause, and mBinding and mBound track that state.
 */
package com.galmevex.galmevex;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONArray;

/**
 * Hosts the map fragment and receives its GoogleMap through onMapReady once getMapAsync in
 * onCreate completes.
 */
public class MapActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * The address parts are static, so they are shared with every instance and outlive the
     * activity. They start empty, are overwritten only by a successful lookup in
     * GetAddressTask.doInBackground on a worker thread, and can become null because Address
     * getters return null for parts they lack.
     */
    public  static  String RoadName="", LocalArea="", WideArea ="", City ="", CountryCode ="", Country ="";
    public  static  String Admin ="", SubRoadName ="", Thoroughfare="", PostalCode ="", SubAdmin ="";
    /**
     * LATITUDE and LONGITUDE stay "" until the first GetAddressTask is constructed, and
     * storeMapLocationNames uses that empty state to skip sharing.
     */
    public  static String MapPhone="", MapUrl="", LATITUDE="", LONGITUDE="";
    public TextView maplocation;
    /**
     * mService is set in onServiceConnected and is not cleared afterwards, so callers check mBound
     * before using it.
     */
    public static XMPPService mService;
    public static boolean mBound = false;
    public static boolean MAPLOCSUBMITTED = false;
    /**
     * This holds the return value of bindService, so onPause only unbinds a connection that was
     * actually requested, whether or not it has connected yet.
     */
    private boolean mBinding = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        ExtraClass.GreenStatusBar(MapActivity.this);


        // The cast requires the gpsmap view in the layout to be a MapFragment, and onMapReady is
        // called later, not during onCreate.
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.gpsmap);
        mapFragment.getMapAsync(this);
        maplocation = (TextView) findViewById(R.id.maplocationame);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String reference = bundle.getString("reference");
            // The literal is the receiver of equalsIgnoreCase, so a missing "reference" extra is
            // just a non-match. The null checks come before isEmpty so that short-circuiting keeps
            // isEmpty off null values. The dialog appears only when there are no usable
            // MainActivity coordinates and Play Services is not usable.
            if ("fblogin".equalsIgnoreCase(reference) && (MainActivity.LATITUDE == null || MainActivity.LONGITUDE == null || MainActivity.LATITUDE.isEmpty() || MainActivity.LONGITUDE.isEmpty())
                    && !GoogleApiClass.isGooglePlayServiceFine(getApplicationContext()))
                ExtraClass.DialogOkNo(MapActivity.this, getString(R.string.turnongps), getString(R.string.gpswait), 1);
        }


        if (GoogleApiClass.isGooglePlayServiceFine(getApplicationContext()))  {


        }


        // addGpsStatusListener needs the fine location permission, so the listener, which only
        // logs event codes, is registered only when that permission is granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            locationManager.addGpsStatusListener(new GpsStatus.Listener() {
                @Override
                public void onGpsStatusChanged(int event) {
                    ExtraClass.console("onGpsStatusChanged " + event);
                }
            });
        }

        // offer to turn on gps after a short delay
        new java.util.Timer().schedule(
                new java.util.TimerTask() {
                    // Runs once, 4000 ms after onCreate, on the Timer's own thread, and hands the
                    // dialogs to the main thread. It offers the Play Services GPS dialog when
                    // available and the plain turn-on-GPS dialog otherwise.
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Play Services is checked again when the timer fires, so the
                                // choice of dialog reflects the state four seconds after onCreate.
                                if (GoogleApiClass.isGooglePlayServiceFine(getApplicationContext()))  {
                                    GoogleApiClass googleApiClass = new GoogleApiClass(MapActivity.this);
                                    googleApiClass.enableGPSDialog(MapActivity.this);


                                } else  {

                                    ExtraClass.DialogOkNo(MapActivity.this, getString(R.string.turnongps), getString(R.string.gpswait), 1);

                                }
                            }
                        });
                    }
                }, 4000);





    }





    /**
     * Returning true makes the menu_map items appear in the action bar.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_map, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        boolean returnval = true;
        int id = item.getItemId();

        // The done item saves and shares the current lookup, just like saveMapData. The gps item
        // always shows the plain turn-on-GPS dialog. Any other item is handed to super, and
        // super's result is returned instead of true.
        if (id == R.id.action_done)  {
            storeMapLocationNames();
        } else if (id == R.id.action_gps) {
            ExtraClass.DialogOkNo(MapActivity.this, getString(R.string.turnongps), getString(R.string.gpswait), 1);
        } else {
            return super.onOptionsItemSelected(item);
        }


        return returnval;
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {

        // setMyLocationEnabled throws a SecurityException without a location permission, so the
        // blue-dot layer is enabled only when fine or coarse access is granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            googleMap.setMyLocationEnabled(true);
        }


        googleMap.getUiSettings().setZoomControlsEnabled(true);
        googleMap.getUiSettings().setRotateGesturesEnabled(false);
        googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
            }
        });

        // The camera starts at the GoogleApiClass coordinates if there are any, which
        // GetAddressTask also updates, and otherwise at the MainActivity coordinates, at zoom
        // level 14. Both strings must parse as decimal numbers for Double.valueOf. If neither
        // source is set, the map keeps its default camera.
        if (GoogleApiClass.LATITUDE.length() > 0 && GoogleApiClass.LONGITUDE.length() > 0) {
            double userLat = Double.valueOf(GoogleApiClass.LATITUDE);
            double userLong = Double.valueOf(GoogleApiClass.LONGITUDE);
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(userLat, userLong), 14));
        }  else if (MainActivity.LATITUDE != null && MainActivity.LONGITUDE != null && MainActivity.LATITUDE.length() > 0 && MainActivity.LONGITUDE.length() > 0) {
            double userLat = Double.valueOf(MainActivity.LATITUDE);
            double userLong = Double.valueOf(MainActivity.LONGITUDE);
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(userLat, userLong), 14));
        }


        // The marker starts hidden at 0,0 and is only ever moved, never recreated. It is final so
        // that the click, camera and drag listeners below can all use the same instance.
        final Marker marker = googleMap.addMarker(new MarkerOptions().position(new LatLng(0, 0)).title(getString(R.string.longmarkerclick)).snippet(getString(R.string.dragto)).draggable(true).visible(false).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_VIOLET)));
        marker.showInfoWindow();

        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                marker.showInfoWindow();
            }
        });

        googleMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng latLng) {
            }
        });

        // Fires for every camera change, including panning, zooming and the moveCamera calls in
        // this class. A single gesture can therefore start several GetAddressTasks, and each
        // task's constructor immediately overwrites the shared coordinates with that task's
        // target.
        googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                double userLat = cameraPosition.target.latitude;
                double userLong = cameraPosition.target.longitude;

                marker.setPosition(new LatLng(userLat, userLong));

                GetAddressTask getAddressTask = new GetAddressTask(userLat, userLong);
                getAddressTask.execute();
            }
        });

        googleMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDragStart(Marker draggedMarker) {
                // Only a toast is shown when the drag starts, and the position is read at drag
                // end.
                ExtraClass.makeToast(getString(R.string.dragmarker), getApplicationContext());
            }

            @Override
            public void onMarkerDrag(Marker draggedMarker) {
                double userLat =  draggedMarker.getPosition().latitude;
                double userLong =  draggedMarker.getPosition().longitude;
            }

            @Override
            public void onMarkerDragEnd(Marker draggedMarker) {
                double userLat =  draggedMarker.getPosition().latitude;
                double userLong =  draggedMarker.getPosition().longitude;
                // Centres the camera on the dropped marker so the map and the marker agree, then
                // looks up the address of that exact point.
                googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(userLat, userLong))); // final position

                GetAddressTask getAddressTask = new GetAddressTask(userLat, userLong);
                getAddressTask.execute();
            }
        });

    }



    /**
     * GoogleApiClass is initialized again on every resume. The service is bound only for a
     * logged-in user, and bindService's result goes into mBinding for onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        GoogleApiClass appLocation = new GoogleApiClass(MapActivity.this);
        appLocation.initialize();

        // before binding make sure we are logged in
        if (ExtraClass.isLoggedIn(getApplicationContext()))  {
            // Bind to the service
            Intent intent = new Intent(this, XMPPService.class);
            mBinding = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public void onStop()  {
        super.onStop();
    }

    /**
     * Unbinding here pairs with binding in onResume. mBound must be reset by hand because
     * unbindService does not call onServiceDisconnected.
     */
    @Override
    public void onPause(){
        ExtraClass.console("Pausing map activity.");

        super.onPause();
        // Unbind from the service, connected or not yet
        if (mBinding)  {
            unbindService(mConnection);
            mBinding = mBound = false;
        }
    }

    /**
     * The dialog shows only the inflated gps_help layout, with no title or buttons, and it is
     * dismissed by tapping outside it or pressing back.
     */
    public void helpBox()  {
        final AlertDialog.Builder gpsHelpAlertDialog = new AlertDialog.Builder(this);
                gpsHelpAlertDialog.setTitle(null);
                final View gpsHelp = getLayoutInflater().inflate(R.layout.gps_help, null);
                gpsHelpAlertDialog.setView(gpsHelp);

                gpsHelpAlertDialog.show();

    }

    /**
     * Writes all 13 address parts to preferences under the same key names that newLocationUpdate
     * reads back. Any rename has to change both methods, or the server receives stale or empty
     * values.
     */
    public void storeMapLocationNames()  {
        ExtraClass.storeStringPref("LocalArea", LocalArea, getApplicationContext(), 0);
        ExtraClass.storeStringPref("City", City, getApplicationContext(), 0);
        ExtraClass.storeStringPref("CountryCode", CountryCode, getApplicationContext(), 0);
        ExtraClass.storeStringPref("PostalCode", PostalCode, getApplicationContext(), 0);
        ExtraClass.storeStringPref("Admin", Admin, getApplicationContext(), 0);
        ExtraClass.storeStringPref("SubAdmin", SubAdmin, getApplicationContext(), 0);
        ExtraClass.storeStringPref("SubRoadName", SubRoadName, getApplicationContext(), 0);
        ExtraClass.storeStringPref("WideArea", WideArea, getApplicationContext(), 0);
        ExtraClass.storeStringPref("MapPhone", MapPhone, getApplicationContext(), 0);
        ExtraClass.storeStringPref("MapUrl", MapUrl, getApplicationContext(), 0);
        ExtraClass.storeStringPref("Country", Country, getApplicationContext(), 0);
        ExtraClass.storeStringPref("RoadName", RoadName, getApplicationContext(), 0);
        ExtraClass.storeStringPref("Thoroughfare", Thoroughfare, getApplicationContext(), 0);

        // notify subscribers
        if (!LATITUDE.equalsIgnoreCase("") && !LONGITUDE.equalsIgnoreCase("") && LATITUDE != null && LONGITUDE != null)  {
            ExtraClass.storeStringPref("latitude", LATITUDE, getApplicationContext(), 0);
            ExtraClass.storeStringPref("longitude", LONGITUDE, getApplicationContext(), 0);
            // store the location so it can be used when the next submit happens
            MainActivity.LATITUDE = LATITUDE;
            MainActivity.LONGITUDE = LONGITUDE;

            // The array holds the two coordinate strings, for example LATITUDE "52.5" and
            // LONGITUDE "13.4" serialize as ["52.5","13.4"].
            JSONArray latLongJson = new JSONArray();
            latLongJson.put(LATITUDE);
            latLongJson.put(LONGITUDE);

            if (mBound)  {
                // If the service is not bound yet, for example when logged out or before
                // onServiceConnected runs, the publish is skipped without notice while the server
                // update below still runs.
                mService.payloadPublish(latLongJson.toString(), "", "5");
            }

            // update places database
            newLocationUpdate();

            // let notifiers know the location is being shared
            ExtraClass.makeToast("Sharing location ...", getApplicationContext());


            // A logged-in user stays on the map here. SubmitNewLocation may still finish the
            // activity once its post succeeds.
            if (ExtraClass.isLoggedIn(getApplicationContext()))  {
                // stay on the map
            } else  {
                // close
                finish();
            }
        }



    }

    /**
     * Reads everything back from preferences rather than the statics, together with the stored
     * "id", so it sends exactly what storeMapLocationNames saved. Its locals shadow the static
     * fields of the same names.
     */
    public  void  newLocationUpdate()  {
        String id = ExtraClass.getStringPref("id", getApplicationContext(), 0);
        String LocalArea = ExtraClass.getStringPref("LocalArea", getApplicationContext(), 0);
        String City = ExtraClass.getStringPref("City", getApplicationContext(), 0);
        String CountryCode = ExtraClass.getStringPref("CountryCode", getApplicationContext(), 0);
        String PostalCode = ExtraClass.getStringPref("PostalCode", getApplicationContext(), 0);
        String Admin = ExtraClass.getStringPref("Admin", getApplicationContext(), 0);
        String SubAdmin = ExtraClass.getStringPref("SubAdmin", getApplicationContext(), 0);
        String SubRoadName = ExtraClass.getStringPref("SubRoadName", getApplicationContext(), 0);
        String WideArea = ExtraClass.getStringPref("WideArea", getApplicationContext(), 0);
        String MapPhone = ExtraClass.getStringPref("MapPhone", getApplicationContext(), 0);
        String MapUrl = ExtraClass.getStringPref("MapUrl", getApplicationContext(), 0);
        String Country = ExtraClass.getStringPref("Country", getApplicationContext(), 0);
        String RoadName = ExtraClass.getStringPref("RoadName", getApplicationContext(), 0);
        String Thoroughfare = ExtraClass.getStringPref("Thoroughfare", getApplicationContext(), 0);
        String LATITUDE = ExtraClass.getStringPref("latitude", getApplicationContext(), 0);
        String LONGITUDE = ExtraClass.getStringPref("longitude", getApplicationContext(), 0);


        // The list keeps a fixed order: local area, city, admin, sub-admin, road, sub-road,
        // country and wide area, at indexes 0 to 7.
        ArrayList<String> placesArray = new ArrayList<String>();
        placesArray.add(0, LocalArea);
        placesArray.add(1, City);
        placesArray.add(2, Admin);
        placesArray.add(3, SubAdmin);
        placesArray.add(4, RoadName);
        placesArray.add(5, SubRoadName);
        placesArray.add(6, Country);
        placesArray.add(7, WideArea);

        RequestParams GPSParams = new RequestParams();
        GPSParams.put("id", id);
        GPSParams.put("places", placesArray);
        GPSParams.put("admin", Admin);
        GPSParams.put("subadmin", SubAdmin);
        GPSParams.put("road", RoadName);
        GPSParams.put("local", LocalArea);
        GPSParams.put("country", Country);
        GPSParams.put("countrycode", CountryCode);
        GPSParams.put("city", City);
        GPSParams.put("postal", PostalCode);
        GPSParams.put("subroad", SubRoadName);
        GPSParams.put("mapurl", MapUrl);
        GPSParams.put("mapphone", MapPhone);
        GPSParams.put("thoroughfare", Thoroughfare);
        GPSParams.put("widearea", WideArea);
        GPSParams.put("lat", LATITUDE);
        GPSParams.put("long", LONGITUDE);

        ExtraClass.console("Before submit => " + LATITUDE + " " + LONGITUDE);


        // Without a stored id or a login, nothing is posted and nothing is reported to the user.
        if (id != null && id.length() > 0 &&  ExtraClass.isLoggedIn(getApplicationContext()))  {
            SubmitNewLocation(GPSParams, MapActivity.this);
        }


    }


    /**
     * On success, it sets the map2refresh flag and finishes the given activity. A failure shows the
     * problem; the activity stays open and the flag stays unchanged.
     */
    private void SubmitNewLocation(RequestParams NewParams, final Activity activity) {

        AsyncHttpClient client = new AsyncHttpClient();
        // The post returns at once, and the outcome arrives later in one of the handler callbacks
        // below.
        client.post("https://mapshare.example/android/newlocation.php", NewParams, new AsyncHttpResponseHandler() {

            @Override

            public void onStart() {
                // called before request is started
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // called when response HTTP status is "200 OK"

                ExtraClass.console(ExtraClass.byte2string(response));
                // The flag is written as the string "true" into the same preferences used for the
                // address parts.
                ExtraClass.storeStringPref("map2refresh", "true", getApplicationContext(), 0);
                ExtraClass.makeToast("Location shared successfully.", getApplicationContext());

                // leave the activity when the submit call has been completed
                if (activity != null)
                    activity.finish();
            }


            // The activity stays open, so the user can confirm again to resend the same stored
            // values.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                ExtraClass.makeToast(getString(R.string.problem), getApplicationContext());
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }
        });
    }

    /**
     * The View parameter lets a layout onClick attribute call this method. It shows the help box,
     * then starts GoogleApiClass again, the same call onResume makes.
     */
    public void mapLocation(View view) {
        helpBox();
        ExtraClass gpsData = new ExtraClass();
        gpsData.NativeGPS(getApplicationContext(), false);

        GoogleApiClass appLocation = new GoogleApiClass(MapActivity.this);
        appLocation.initialize();
    }

    /**
     * The layout's save button and the done menu item take the same path.
     */
    public void saveMapData(View view) {
        storeMapLocationNames();
    }






    /**
     * A non-static inner class, so it can update maplocation and the outer static fields. It
     * ignores its Location arguments and uses the coordinates given to the constructor.
     */
    public class GetAddressTask extends AsyncTask<Location, Void, String>  {
        public double DOUBLE_LATITUDE, DOUBLE_LONGITUDE;

        /**
         * The coordinates are written before any lookup runs, so they follow the last camera
         * target even if that lookup fails. String.valueOf(0.0001) gives "1.0E-4", which
         * Double.valueOf in onMapReady parses back correctly.
         */
        public GetAddressTask(double lat, double lng)
        {
            DOUBLE_LATITUDE = lat;
            DOUBLE_LONGITUDE = lng;

            GoogleApiClass.LATITUDE = String.valueOf(lat);
            GoogleApiClass.LONGITUDE = String.valueOf(lng);

            MapActivity.LATITUDE = String.valueOf(lat);
            MapActivity.LONGITUDE = String.valueOf(lng);
        }

        @Override
        public void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the label shows the loading text
            // while the geocoder works.
            maplocation.setText(getString(R.string.load));
        }

        @Override
        protected String doInBackground(Location... lo) {
            String result = "";
            Geocoder geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());

            List<Address> addresses = null;
            try {
                /* Return 1 address since speed is important. */
                addresses = geocoder.getFromLocation(DOUBLE_LATITUDE, DOUBLE_LONGITUDE, 1);
            } catch (IOException ioException)  {
                // Catch network or other I/O problems.
                Log.e("LocationSampleActivity", "IO Exception in getFromLocation()");
                ioException.printStackTrace();

                // The problem text becomes the result, so onPostExecute shows it in the label
                // instead of an address.
                result = getString(R.string.problem);
            } catch (IllegalArgumentException illegalArgumentException)  {
                // Catch invalid latitude or longitude values.
                result = "Illegal arguments  passed to address service";
                Log.e("LocationSampleActivity", result);
                illegalArgumentException.printStackTrace();
            }

            /*
            * If location can be looked up, use results. * Otherwise, return the error text or an empty string.
            */
            if (addresses != null && addresses.size() > 0)  {
                Address address = addresses.get(0);
                // An index of 0 or more means at least one line. Address.getAddressLine returns
                // null for a missing index, so with one line LocalArea becomes null. When no
                // address comes back, every static keeps its previous value.
                if (address.getMaxAddressLineIndex() >= 0) {
                    RoadName = address.getAddressLine(0);
                    LocalArea = address.getAddressLine(1);
                }


                City = address.getLocality();
                Country = address.getCountryName();
                CountryCode = address.getCountryCode();
                PostalCode = address.getPostalCode();
                Admin = address.getAdminArea();
                SubAdmin = address.getSubAdminArea();
                Thoroughfare = address.getThoroughfare();
                SubRoadName = address.getSubThoroughfare();
                WideArea = address.getSubLocality();
                MapPhone = address.getPhone();
                MapUrl = address.getUrl();

                 /* This is actually the full address. */
                result = String.format("%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s",
                        RoadName, LocalArea, City, Country, CountryCode, PostalCode, Admin,
                        SubAdmin, Thoroughfare, SubRoadName, WideArea, MapPhone, MapUrl);


            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // drop missing fields and turn separators into spaces
            String returnedresult = result.replace("null", "").replace(",", " ");
            // An empty string means the lookup found nothing and raised no error, so the label
            // shows the hint to drag the map instead.
            if (returnedresult.length() < 1) {
                maplocation.setText(getString(R.string.dragmap));

            } else maplocation.setText(returnedresult);

            ExtraClass.console(returnedresult);

            if (ExtraClass.isLoggedIn(getApplicationContext()))  {
            }
            else  {
            }


        }

    }



    /**
     * Defines callbacks for service binding, passed to bindService() 
     * setup the connection object which tells the service bindings when succesfully connected
     * */
    private ServiceConnection mConnection = new ServiceConnection() {

        /**
         * Activate has been connected to a service 
         * @param className the intent class name that started the service
         * 
         * @param service the IBinder object in this case an instance of LocalBinder 
         *                allows us to communicate with the service now that we have acquired 
         *                the IBinder we are going to pass this as a parameter to get the 
         *                service instance 
         * */
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            XMPPService.LocalBinder binder = (XMPPService.LocalBinder) service;
            // set mService to the bound XMPPService instance
            mService = binder.getService();
            // set the boolean value mBound to true since now we have a valid service
            mBound = true;
        }

        // This runs only when the service connection is lost unexpectedly. Clearing mBound keeps
        // storeMapLocationNames from publishing through the stale mService.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            mBound = false;
        }
    };


}
