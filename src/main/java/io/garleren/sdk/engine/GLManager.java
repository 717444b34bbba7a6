/*
 * Coordinates one shared manager that obtains a device location through Google Play services and
 * then asks GLAudienceManager for audience tags, delivering them to a registered GLEvent. Callers
 * use getInstance(), then init() to store the application context and create the audience manager,
 * optionally setGarlerenTagsCallback(), then getGarlerenTags(). With location permission, tags
 * arrive through the API client's connection callbacks, requestLocationUpdate and
 * executeAudiencesAndGeotags; without it the request goes out with no location. Static fields hold
 * the audience manager, API client and mock location, so they are shared by every caller in the
 * process.
 */
package io.garleren.sdk.engine;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import io.garleren.sdk.audience.GLAudienceManager;
import io.garleren.sdk.utils.GLSharedPreferences;
import io.garleren.sdk.utils.GLSystemInformation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

final public class GLManager implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Read by GLAudienceManager on each call; when true the stored tags are never served and every
     * call goes to the network.
     */
    public static boolean disableCaching = false;

    /**
     * Static, so a later init() replaces the manager and its cache window for all callers.
     */
    private static GLAudienceManager mGLAudienceManager;
    /**
     * Passed to getAudiences as the number of decimal places the coordinates are rounded to.
     */
    private int mGeoFixDecimals = 5;

    /**
     * May stay null, in which case getAudiences returns at once without fetching anything.
     */
    private GLEvent mCallbackContext;

    private static GoogleApiClient mGoogleApiClient;
    private Context context;
    private static GLManager instance = null;

    private static Location mMockLocation;

    private GLManager() {
    }

    /**
     * Routes to the singleton's init and logs a warning; the object built here gets no context or
     * callback of its own.
     */
    private GLManager(final Context context, final String apiToken, boolean forceIPOnly) {
        GLManager.getInstance().init(context, apiToken, forceIPOnly);

        Log.e("GarlerenSDK Error", "Please use getInstance() and configure() instead");
    }

    /**
     * Creates the single instance lazily; synchronized so concurrent first calls share one object.
     */
    public static synchronized GLManager getInstance() {
        if (instance == null) {
            instance = new GLManager();
        }

        return instance;
    }

    // maps will be split up in to arraylist of strings each value
    // is stored as an entry in the tags arraylist
    public static ArrayList<String> mapToArrayList (HashMap<String, ArrayList<String>> map) {
        // Keys are dropped: {"a":["x","y"],"b":["z"]} becomes x, y, z in the map's iteration
        // order, with duplicates kept.
        ArrayList<String> arrayList = new ArrayList<String>();
        for(Map.Entry<String, ArrayList<String>> entry : map.entrySet()){
            arrayList.addAll(entry.getValue());
        }
        return arrayList;
    }

    public static String map2QueryString(HashMap<String, ArrayList<String>> map) {
        ArrayList<String> params = new ArrayList<String>();

        for (Map.Entry<String, ArrayList<String>> entry : map.entrySet()) {
            String key = entry.getKey();
            String val = "";

            for(String element : entry.getValue()) {
                // Each value becomes key=encoded value, joined by &: {"a":["x y","z"]} gives
                // a=x%20y&a=z. Keys are not encoded.
                val += (val.equals("") ? "" : "&") + key + "=" + Uri.encode(element);
            }

            // A key with an empty list adds nothing, so no stray & appears in the joined string.
            if(!val.equals("")) {
                params.add(val);
            }
        }
        return TextUtils.join("&", params);
    }

    public void init(final Context context, final String apiToken) {
        // Defaults to no forced IP-only mode and a 90 second tag cache.
        this.init(context, apiToken, false, 90);
    }

    public void init(final Context context, final String apiToken, final boolean forceIPOnly) {
        this.init(context, apiToken, forceIPOnly, 90);
    }

    public void init(final Context context, final String apiToken, boolean forceIPOnly, int tagCacheExpireSeconds) {
        this.init(context, apiToken, forceIPOnly, tagCacheExpireSeconds, null);
    }


    public void init(final Context context, final String apiToken, boolean forceIPOnly, int tagCacheExpireSeconds, final String systemInfo) {

        // use application context to avoid mem-leaks
        this.context = context.getApplicationContext();

        setForceIpOnly(forceIPOnly);

        // Saving the token and loading stored URLs run on a background thread, so init returns
        // before they finish.
        new Thread(new Runnable() {
            public void run() {
                GLSharedPreferences.saveEntry(context, apiToken);
                GLSharedPreferences.getSharedPreferencesUrls(context);
            }
        }).start();

        try {
            // Must succeed before getGarlerenTags(), since later calls dereference mGLAudienceManager
            // without a null check.
            mGLAudienceManager = new GLAudienceManager(apiToken, tagCacheExpireSeconds);
        }

        catch (Exception e) {
            // A failure only logs, leaving any earlier audience manager in the static field.
            Log.e("GarlerenSDK Error", e.getMessage());
        }

        // init request and add system information
        GLSystemInformation.initSettings(context, systemInfo);
    }



    /**
     * Callback, allows communicating information back to outside world
     *
     * @param callbackContext
     */
    public void setGarlerenTagsCallback(GLEvent callbackContext) {
        // Read when the audience call actually runs, so a callback set after getGarlerenTags still
        // applies to a pending delayed call.
        mCallbackContext = callbackContext;
    }

    //Default is set to 5
    public void setGeoFixDecimals(int decimals) {
        mGeoFixDecimals = decimals;
    }

    /**
     * Builds the client only once, then, depending on its state, requests a location now,
     * reconnects to gain the location API, or connects so that onConnected makes the request.
     */
    private synchronized void buildGoogleApiClient() {
        // Without permission no client is built; getGarlerenTags covers that case with a call that
        // has no location.
        if (!GLSystemInformation.hasLocationPermission(context)) {
            return;
        }

        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(context)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }

        if (mGoogleApiClient.isConnected()) {
            if (mGoogleApiClient.hasConnectedApi(LocationServices.API)) {
                requestLocationUpdate();
            } else {
                mGoogleApiClient.reconnect();
            }
        } else {
            mGoogleApiClient.connect();
        }
    }

    /**
     * Needs init() first for the context and audience manager.
     */
    public void getGarlerenTags() {

        // exit right away
        if (!GLSystemInformation.isGenerallySupported()) {
            Log.e("GarlerenSDK Info", "This call requires >=4.2");
            return;
        }

        buildGoogleApiClient();

        // Without location permission no location is requested,
        // so the audiences are requested right away without a location
        if (!GLSystemInformation.hasLocationPermission(context)) {
            executeAudiencesAndGeotags(null);
        }
    }

    /**
     * returns garleren tag list from shared resources
     * @return null id there are no cached garleren tags, otherwise array of tags
     */
    public HashMap<String, ArrayList<String>> getCachedGarlerenTags() {
        // Reads the same stored map that GLAudienceManager writes after a non-empty response.
        return GLSharedPreferences.getAudienceResponseMap(context);
    }

    /**
     * Executes the slower audience call once the device UID has been retrieved, it then retrieves
     * the audiences.
     *
     * @param location location to be passed along, may be null
     */
    private void executeAudiencesAndGeotags(final Location location) {

        // if this was successfull we just call audiences endpoint
        if (GLSystemInformation.advertId != null) {
            // The immediate path passes the application context, and the delayed path passes the
            // stored field, which init already set to the application context.
            mGLAudienceManager.getAudiences(context.getApplicationContext(), location, mCallbackContext, mGeoFixDecimals);
            Log.d("GarlerenSDK", "getAudiencesAndGeotags");
        }

        // Its possible both that it failed or that its still set to null waiting for result, we re-try in nnn seconds
        else {
            try {

                // new Handler() binds to the calling thread's Looper; on a thread without one it
                // throws, the catch logs, and no call is made. The delayed call runs once without
                // checking advertId again.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        mGLAudienceManager.getAudiences(context, location, mCallbackContext, mGeoFixDecimals);
                        Log.d("GarlerenSDK", "getAudiencesAndGeotags delayed");
                    }
                }, GLSystemInformation.advertIdDelay());
            } catch (Exception e) {
                Log.e("GarlerenSDK Error", e.getMessage());
            }
        }

    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d("GarlerenSDK", "ApiClient onConnected");
        // Reached after connect() or reconnect() in buildGoogleApiClient completes.
        requestLocationUpdate();
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.e("GarlerenSDK Error", "ApiClient onConnectionSuspended");

        // at least fire the audiences and geotags call, if this was null
        // the call will be postponed, no prob either.
        executeAudiencesAndGeotags(null);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e("GarlerenSDK Error", "ApiClient onConnectionFailed");

        // at least fire the audiences and geotags call, if this was null
        // the call will be postponed, no prob either.
        executeAudiencesAndGeotags(null);
    }

    /**
     * Static, so it applies to all callers until replaced with null. It is only used when location
     * permission and a connected client lead to requestLocationUpdate.
     */
    public void setMockLocation(Location location) {
        mMockLocation = location;
    }

    /**
     * Stored in GLSystemInformation, where requestLocationUpdate reads it.
     */
    public void setForceIpOnly(boolean forceIPOnly) {
        GLSystemInformation.setHasForcedIpOnly(forceIPOnly);
    }

    private void requestLocationUpdate() {

        // Forced IP-only mode returns here, before the mock location or any fused request is used.
        if (GLSystemInformation.hasForcedIpOnly()) {
            Log.d("GarlerenSDK", "Using iponly");
            return;
        }

        // If a mock location is set, use it
        if (mMockLocation != null) {
            Log.d("GarlerenSDK", "Using mocked location");
            executeAudiencesAndGeotags(mMockLocation);
            return;
        }

        if (mGoogleApiClient != null) {
            // Stops only if both fine and coarse location are denied; either one is enough to
            // continue.
            if (
                    ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                            ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    ) {
                Log.d("GarlerenSDK", "Permission check failed");
                return;
            }

            // Asks for a single balanced-power fix, with batched delivery held at most 1000 ms.
            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            locationRequest.setNumUpdates(1);
            locationRequest.setMaxWaitTime(1000);

            LocationCallback locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    // A null result falls back to the last known location. That location may
                    // itself be null, and getAudiences then sends the request without coordinates.
                    if(locationResult == null){
                        Log.d("GarlerenSDK", "Location missing or timeout");
                        FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context);
                        fusedLocationProviderClient.getLastLocation()
                                .addOnSuccessListener(new OnSuccessListener<Location>() {
                                    @Override
                                    public void onSuccess(Location location) {
                                        Log.d("GarlerenSDK", "Fallback last known success");
                                        executeAudiencesAndGeotags(location);
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e) {
                                        Log.d("GarlerenSDK", "Fallback last known error");
                                        executeAudiencesAndGeotags(null);
                                    }
                                });
                    } else {
                        // Only the first non-null location is used, so each result triggers at
                        // most one audience call.
                        for(Location location : locationResult.getLocations()){
                            if(location!=null){
                                Log.d("GarlerenSDK", "Received fresh location");
                                executeAudiencesAndGeotags(location);
                                break;
                            }
                        }
                    }
                }
            };

            FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context);
            // A null Looper makes the provider deliver results on the calling thread's Looper.
            fusedLocationProviderClient.requestLocationUpdates(locationRequest, locationCallback, null);
        }
    }
}
