/*
 * Connects a Google Play services location client for an activity, reads the last known fused
 * location once connected, turns it into a street address, caches that address in preferences and
 * posts it to a server. initialize builds the client with this object as its connection callbacks
 * and connects it. onConnected then copies latitude and longitude into static fields and, only
 * when they differ from the pair already stored in preferences, getAddress starts GetAddressTask.
 * That task geocodes on a worker thread and writes the address parts to the shared static fields
 * and to preferences; its onPostExecute reads them back from preferences to build the request that
 * SubmitNewLocation posts. The static fields, including GoogleApiReady and mLastLocation, are
 * shared by every instance.
 */
package com.galmevex.galmevex;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;

/**
 * @Description: Class to implement code to enable GPS and fetch location once the GPS is connected etc
 */

public class GoogleApiClass implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Null until initialize runs; apiConnect and the settings check in enableGPSDialog dereference
     * it, so initialize must come first.
     */
    public GoogleApiClient mGoogleApiClient; // current google client that implements Location requests and locations
    /**
     * Set to true by onConnected once a location permission check passes; nothing shown here sets
     * it back to false.
     */
    public static boolean GoogleApiReady = false;
    public Activity mActivity;
    /**
     * Static, so it is shared across instances; onConnected writes it and getAddress reads it to
     * start the geocoding task.
     */
    public static Location mLastLocation;

    // to show gps enable dialog box with toast warning message
    public static final int REQUEST_CHECK_SETTINGS = 1;

    //address related variables
    public static String LATITUDE = "", LONGITUDE = "", RoadName = "", Thoroughfare = "",
    LocalArea = "", WideArea = "", City = "", CountryCode = "", Country = "",
    Admin = "", SubRoadName = "", PostalCode = "", SubAdmin = "", MapPhone = "", MapUrl = "";

    /**
     * Only stores the activity; no client exists until initialize or enableGPSDialog is called.
     */
    public GoogleApiClass(Activity activity){
        mActivity = activity;
    }

    /**
     * Each call builds a new client and overwrites the previous reference, so a second call
     * replaces the client the callbacks were registered on.
     */
    public synchronized void initialize(){
        // create gps client for fetching location with current activity reference
        mGoogleApiClient = new GoogleApiClient.Builder(mActivity)
        .addApi(LocationServices.API)
        .addConnectionCallbacks(this)
        .addOnConnectionFailedListener(this)
        .build();

        // connect the client
        apiConnect();
    }

    /**
     * connect is asynchronous; the outcome arrives later in onConnected or onConnectionFailed on
     * this object.
     */
    public void apiConnect(){
        mGoogleApiClient.connect();
    }

    public String getLatitude(){return LATITUDE;} // fetch method
    public String getLongitude(){return LONGITUDE;} // fetch method

    /* Starts the GPS enable dialog box if the location settings need to be changed */
    public void enableGPSDialog(final Activity activity){
        // Builds and connects a fresh client so that mGoogleApiClient is non-null before
        // checkLocationSettings receives it below.
        initialize();

        // Both requests keep LocationRequest defaults; the settings check is made against the pair
        // added to the builder on the next lines.
        LocationRequest mLocationRequestHighAccuracy = new LocationRequest();

        LocationRequest mLocationRequestBalancedPowerAccuracy = new LocationRequest();

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequestHighAccuracy).addLocationRequest(mLocationRequestBalancedPowerAccuracy);
        // The check runs asynchronously and reports whether the current device settings satisfy
        // the added requests; the answer reaches the callback below.
        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());

        result.setResultCallback(new ResultCallback<LocationSettingsResult>()
        {
            @Override
            public void onResult(LocationSettingsResult result)
            {
                final Status status = result.getStatus();
                // Only RESOLUTION_REQUIRED is acted on; any other status code, including success,
                // leaves the switch with no action.
                switch (status.getStatusCode())
                {
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try
                        {
                            // Shows the system dialog; the user's choice returns to that
                            // activity's onActivityResult with request code REQUEST_CHECK_SETTINGS
                            // (1).
                            status.startResolutionForResult(activity, REQUEST_CHECK_SETTINGS); // shows dialog box
                        }
                        catch (IntentSender.SendIntentException e){ }
                        break;
                }
            }
        });
    }

    @Override
    /*
    // callback when google play is connected and is ready to fetch locations
     */
    public void onConnected(Bundle bundle) {
        ExtraClass.console("onConnected Google Play");
        // The early return happens only when both fine and coarse permission are missing; either
        // one alone is enough to continue.
        if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // check for permissions for newer android versions
            if(ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.ACCESS_FINE_LOCATION)){
            }
            // without either permission getLastLocation throws, so no location is read
            return;
        }
        // get the last existing fetched location
        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

        // getLastLocation returns null when no fix is cached, for example on a fresh device with
        // location off, so the address steps are skipped.
        if (mLastLocation != null) {
            // if the location is not null then set them in the local vars
            LATITUDE = String.valueOf(mLastLocation.getLatitude());
            LONGITUDE = String.valueOf(mLastLocation.getLongitude());
            // Logs the stored pair next to the new pair, which is the same comparison the next
            // condition uses.
            ExtraClass.console(ExtraClass.getStringPref("latitude", mActivity,0)+"  "+LATITUDE+" "+ExtraClass.getStringPref("longitude", mActivity,0)+" "+LONGITUDE);
            // first time the latitude and longitude will be empty

            if(!ExtraClass.getStringPref("latitude", mActivity, 0).equalsIgnoreCase(LATITUDE) || !ExtraClass.getStringPref("longitude", mActivity, 0).equalsIgnoreCase(LONGITUDE)){
                // latitude longitude of newer and old location are not same then execute the geocoder
                getAddress(); // to execute a geocoder
            }
        }else{
            // mLastLocation is null | when new user without gps or offline
            ExtraClass.console("mLastLocation is null");
        }
        // Set after every connect with a location permission, even when no last location was
        // available, so it means connected rather than located.
        GoogleApiReady = true; // as onConnected is called
    }

    /**
     * Only logs; this code does not reconnect the client after a suspension.
     */
    @Override
    public void onConnectionSuspended(int i) {
        ExtraClass.console("onConnectionSuspended Google API");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Only logs; GoogleApiReady stays as it was and no location is read.
        ExtraClass.console("onConnectionFailed Google API");
    }

    /**
     * Fire-and-forget POST of the built parameters; the response body is only logged on success,
     * and the failure and retry callbacks take no action.
     */
    private static void SubmitNewLocation(RequestParams NewParams){
        // Submit User Data to server
        AsyncHttpClient client = new AsyncHttpClient();
        client.post("https://locations.example/android/newlocation.php", NewParams, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                ExtraClass.console("updating location @newlocation.php");
            }

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                ExtraClass.console(ExtraClass.byte2string(bytes));
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
            }

            @Override
            public void onRetry(int i) {
            }
        });
    }

    /**
     * Geocoder.isPresent exists from API 9 (Gingerbread) on, which is why the SDK level is tested
     * first, before the call is made.
     */
    public void getAddress(){
        // Determine whether a Geocoder is available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && Geocoder.isPresent()) {
            if (mLastLocation != null) {
                // Passing the application context keeps the background task from holding the
                // activity while it runs.
                new GetAddressTask(mActivity.getApplicationContext()).execute(mLastLocation);
            }
        }else{
            // Reached when no Geocoder backend is present; the address is not looked up at all in
            // that case.
            ExtraClass.checkPlayServices(mActivity, false);
        }
    }

    public static boolean isGooglePlayServiceFine(Context c)
    {
        // True only when ExtraClass.googleServiceCheck reports ConnectionResult.SUCCESS.
        return (ExtraClass.googleServiceCheck(c) == ConnectionResult.SUCCESS);

    }

    /**
     * Static nested class, so it holds no reference to a GoogleApiClass instance; it writes
     * directly to the outer class's static address fields.
     */
    public static class GetAddressTask extends AsyncTask<Location, Void, String> {
        Context mContext;

        public GetAddressTask(Context context){
            super();
            mContext = context;
        }

        /**
         * Runs on a worker thread and uses only the first location passed; the returned string is
         * only logged by onPostExecute.
         */
        protected String doInBackground(Location... params){
            Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
            Location loc = params[0];
            List<Address> addresses = null;

            try
            {
                // Asks for at most one result; this can block on a network lookup, which is why it
                // runs in doInBackground.
                addresses = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
            }
            catch (IOException e1)
            {
                Log.e("LocationSampleActivity", "IO Exception in getFromLocation()");
                e1.printStackTrace();
                // Returning here leaves preferences untouched, so onPostExecute still runs and
                // would post the previously stored address if the id and login checks pass.
                return ("Network problem to get your address");
            }
            catch (IllegalArgumentException e2)
            {
                // Geocoder rejects latitudes outside -90..90 and longitudes outside -180..180; the
                // offending pair is echoed back in the returned message.
                String errorString = "Illegal arguments " + Double.toString(loc.getLatitude()) + " , " + Double.toString(loc.getLongitude()) + " passed to address service";
                Log.e("LocationSampleActivity", errorString);
                e2.printStackTrace();
                return errorString;
            }

            // An empty or null result returns an empty string without touching the static fields
            // or preferences.
            if (addresses != null && addresses.size() > 0)
            {
                Address address = addresses.get(0);

                // getMaxAddressLineIndex is -1 when the address has no lines; with only one line
                // (index 0), getAddressLine(1) yields null, so LocalArea becomes null.
                if (address.getMaxAddressLineIndex() >= 0)
                {
                    RoadName = address.getAddressLine(0);
                    LocalArea = address.getAddressLine(1);
                }

                // Each of these getters may return null when the geocoder has no value for that
                // part, and null is what gets stored and later sent.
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

                // Values go to preferences because onPostExecute reads them back from there, not
                // from the static fields.
                ExtraClass.storeStringPref("RoadName", RoadName, mContext, 0);
                ExtraClass.storeStringPref("LocalArea", LocalArea, mContext, 0);
                ExtraClass.storeStringPref("City", City, mContext, 0);
                ExtraClass.storeStringPref("CountryCode", CountryCode, mContext, 0);
                ExtraClass.storeStringPref("PostalCode", PostalCode, mContext, 0);
                ExtraClass.storeStringPref("Admin", Admin, mContext, 0);
                ExtraClass.storeStringPref("SubAdmin", SubAdmin, mContext, 0);
                ExtraClass.storeStringPref("SubRoadName", SubRoadName, mContext, 0);
                ExtraClass.storeStringPref("WideArea", WideArea, mContext, 0);
                ExtraClass.storeStringPref("MapPhone", MapPhone, mContext, 0);
                ExtraClass.storeStringPref("MapUrl", MapUrl, mContext, 0);
                ExtraClass.storeStringPref("Country", Country, mContext, 0);
                ExtraClass.storeStringPref("Thoroughfare", Thoroughfare, mContext, 0);
                // Storing the pair here is what lets the next onConnected skip geocoding when the
                // location is unchanged; the pair is only stored after a successful lookup, so a
                // failed lookup is retried on the next connect.
                ExtraClass.storeStringPref("latitude", LATITUDE, mContext, 0);
                ExtraClass.storeStringPref("longitude", LONGITUDE, mContext, 0);

                // This comma-joined summary only reaches the log in onPostExecute.
                return String.format("%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s",
                RoadName,
                LocalArea,
                City,
                Country,
                CountryCode,
                PostalCode,
                Admin,
                SubAdmin,
                RoadName,
                SubRoadName,
                WideArea,
                MapPhone,
                MapUrl);
            }
            else
            {
                return "";
            }
        }

        /**
         * Runs on the main thread; the locals below shadow the static fields of the same name, so
         * the request is built from stored preferences and the static values are not used.
         */
        protected void onPostExecute(String address) {
            ExtraClass.console("onPostExecute message :"+address+"\nCity"+City);
            String id = ExtraClass.getStringPref("id", mContext.getApplicationContext(), 0);
            String LocalArea = ExtraClass.getStringPref("LocalArea", mContext.getApplicationContext(), 0);
            String City = ExtraClass.getStringPref("City", mContext.getApplicationContext(), 0);
            String CountryCode = ExtraClass.getStringPref("CountryCode", mContext.getApplicationContext(), 0);
            String PostalCode = ExtraClass.getStringPref("PostalCode", mContext.getApplicationContext(), 0);
            String Admin = ExtraClass.getStringPref("Admin", mContext.getApplicationContext(), 0);
            String SubAdmin = ExtraClass.getStringPref("SubAdmin", mContext.getApplicationContext(), 0);
            String SubRoadName = ExtraClass.getStringPref("SubRoadName", mContext.getApplicationContext(), 0);
            String WideArea = ExtraClass.getStringPref("WideArea", mContext.getApplicationContext(), 0);
            String MapPhone = ExtraClass.getStringPref("MapPhone", mContext.getApplicationContext(), 0);
            String MapUrl = ExtraClass.getStringPref("MapUrl", mContext.getApplicationContext(), 0);
            String Country = ExtraClass.getStringPref("Country", mContext.getApplicationContext(), 0);
            String RoadName = ExtraClass.getStringPref("RoadName", mContext.getApplicationContext(), 0);
            String Thoroughfare = ExtraClass.getStringPref("Thoroughfare", mContext.getApplicationContext(), 0);
            String LATITUDE = ExtraClass.getStringPref("latitude", mContext.getApplicationContext(), 0);
            String LONGITUDE = ExtraClass.getStringPref("longitude", mContext.getApplicationContext(), 0);

            // The list order is fixed by index: local area, city, admin, sub-admin, road,
            // sub-road, country, wide area.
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


            // Posts only when a non-empty stored id exists and MainActivity.userStat equals
            // "login" ignoring case; otherwise the built parameters are dropped.
            if (!(id== null || id.length() <1)){
                if(MainActivity.userStat.equalsIgnoreCase("login")) {
                    SubmitNewLocation(GPSParams);
                }else{
                    // Else do nothing as inactive or cached user
                }
            } else{
                // id is null | this means that the app is first time used in this device
            }
        }
    }
}
