/*
 * Gathers device and environment details for the SDK as static helpers: a device name, connection
 * type, location availability, and an advertising id with its tracking flag. initSettings fills
 * advertId, advertIdEnabled and locationEnabled on a background thread, seeding them from
 * GLSharedPreferences and then from Google Play's AdvertisingIdClient, which writes the results
 * back to preferences. Callers that read these fields right after initSettings may still see
 * earlier values until that thread finishes. A caller-supplied track id always wins over any
 * fetched id, and setHasForcedIpOnly makes hasLocationPermission report false.
 */
package io.garleren.sdk.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class GLSystemInformation {
    public static String advertId;
    public static boolean advertIdEnabled;
    public static boolean locationEnabled;

    private static boolean forceIpOnly = false;

    public static String getDeviceId() {
        return Settings.Secure.ANDROID_ID;
    }

    /**
     * Uses the model alone when it already starts with the manufacturer (a case-sensitive test),
     * so "Google" with "Pixel 5" gives "Google Pixel 5", but "Google" with "Google Pixel" gives
     * "Google Pixel" rather than repeating the brand.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        if (model.startsWith(manufacturer))
            return capitalize(model);

        return capitalize(manufacturer) + " " + model;
    }

    /**
     * Upper-cases only the first character, so "samsung" becomes "Samsung"; null or empty input
     * gives an empty string.
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0)
            return "";

        char first = s.charAt(0);
        return Character.isUpperCase(first) ? s : Character.toUpperCase(first) + s.substring(1);
    }

    /**
     * Returns 500 once advertId has been set, whether by a track id or the background lookup, and
     * 1000 before that.
     */
    public static int advertIdDelay() {
        return advertId != null ? 500 : 1000;
    }

    public static void initSettings(Context context, String trackId) {
        // Set immediately so the track id is readable before the background thread runs.
        if (trackId != null)
            advertId = trackId;

        // AdvertisingIdClient.getAdvertisingIdInfo blocks and may not be called on the main
        // thread, so all of the lookup runs here.
        Thread getAdIdThread = new Thread(new Runnable() {
            public void run() {
                if (trackId != null)
                    advertId = trackId;
                else
                    advertId = GLSharedPreferences.getAdvertId(context);

                advertIdEnabled = GLSharedPreferences.getAdvertIdEnabled(context);
                // isLocationEnabled also writes locationEnabled itself, but this line overwrites
                // it with the result combined with the permission check.
                locationEnabled = isLocationEnabled(context) && hasLocationPermission(context);

                AdvertisingIdClient.Info adInfo = null;

                try {
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());
                } catch (Exception e) {
                    // Unable to get Advert Id or Opt Out status.
                }

                // A null adInfo, from a failed lookup, leaves the values loaded from preferences
                // in place.
                getAdIdThreadFinished(adInfo, context, trackId);
            }
        });
        getAdIdThread.start();
    }

    /**
     * Only a successful lookup updates advertIdEnabled and saves to preferences; the opt-out flag
     * becomes tracking enabled when limit-ad-tracking is off.
     */
    private static void getAdIdThreadFinished(AdvertisingIdClient.Info adInfo, Context context, String _advertId) {
        if (adInfo != null) {
            if (_advertId != null)
                advertId = _advertId;
            else
                advertId = adInfo.getId();

            advertIdEnabled = !adInfo.isLimitAdTrackingEnabled();

            GLSharedPreferences.saveAdvertId(context, advertId);
            GLSharedPreferences.saveAdvertIdEnabled(context, advertIdEnabled);
        }
        else if (_advertId != null)
            advertId = _advertId;
    }

    /**
     * Returns -1 without ACCESS_NETWORK_STATE, 1 for wifi, 2 for mobile and 0 for neither; wifi is
     * reported when both are up.
     */
    public static int getConnectionType(Context context) {
        PackageManager packageManager = context.getPackageManager();
        int hasPerm = packageManager.checkPermission(Manifest.permission.ACCESS_NETWORK_STATE, context.getPackageName());
        if (hasPerm == PackageManager.PERMISSION_GRANTED) {
            int retVal = 0;
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (wifi != null && wifi.isConnectedOrConnecting())
                retVal = 1;
            else if (mobile != null && mobile.isConnectedOrConnecting())
                retVal = 2;

            return retVal;
        } else {
            return -1; // do not have permission
        }
    }

    /**
     * From KitKat on this reads LOCATION_MODE, treating a missing setting as off; older versions
     * count location as on when any provider is allowed.
     */
    private static boolean isLocationEnabled(Context context) {
        int locationMode = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                locationMode = 0;
            }

            locationEnabled = (locationMode != Settings.Secure.LOCATION_MODE_OFF);
            return locationEnabled;
        }
        else {
            locationEnabled = !TextUtils.isEmpty(Settings.Secure.getString(
                    context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED));
            return locationEnabled;
        }
    }

    public static boolean hasForcedIpOnly() {
        return forceIpOnly;
    }

    public static void setHasForcedIpOnly(boolean value) {
        forceIpOnly = value;
    }

    /**
     * Either fine or coarse permission is enough, but forced IP-only mode reports false regardless
     * of grants.
     */
    public static boolean hasLocationPermission(Context context) {
        if (forceIpOnly)
            return false;

        return ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static String getApiVersion() {
        return "3.1.3";
    }

    // MARK: Generally Supported
    // It primarily checks if the android version of the user's device is Jelly Bean 17 or higher
    public static boolean isGenerallySupported() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1;
    }
}
