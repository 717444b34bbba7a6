/*
 * Wraps one private SharedPreferences file in static getters and setters under fixed keys; each
 * call looks the file up again through the given Context, and the class itself holds no state.
 * Writes use apply(), which changes the in-memory values at once and saves to disk in the
 * background, so a read right after a save already sees the new value. The audience map is stored
 * as a Gson JSON string and rebuilt with the same generic type. When a key was never written, the
 * getters give null, false or the epoch.
 */
package io.garleren.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * The SDK's one preferences file: api token, service URL, advertising id, and the last audience
 * answer with its date.
 */
public class GLSharedPreferences {

    private static final String PREFERENCES_NAME = "io.garleren.sdk.preferences";
    private static final String API_TOKEN = "apiToken";
    private static final String SERVICE_URL = "serviceURL";
    private static final String ADVERT_ID = "advertId";
    private static final String ADVERT_ID_ENABLED = "advertIdEnabled";
    private static final String LAST_AUDIENCE_UPDATE = "lastAudienceUpdate";
    private static final String AUDIENCE_RESPONSE_MAP = "audienceResponseMap";

    /**
     * The TypeToken keeps the generic map type that erasure would drop, so Gson rebuilds HashMap
     * and ArrayList instances instead of its own default map and list types.
     */
    private static final Type MAP_TYPE = new TypeToken<HashMap<String, ArrayList<String>>>() {}.getType();

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private static void putString(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).apply();
    }

    public static void saveEntry(Context context, String apiToken) {
        putString(context, API_TOKEN, apiToken);
    }

    /**
     * @return the service URL saved last, null when there is none
     */
    public static String getSharedPreferencesUrls(Context context) {
        return preferences(context).getString(SERVICE_URL, null);
    }

    public static void saveServiceURL(Context context, String serviceURL) {
        putString(context, SERVICE_URL, serviceURL);
    }

    public static String getAdvertId(Context context) {
        return preferences(context).getString(ADVERT_ID, null);
    }

    public static void saveAdvertId(Context context, String advertId) {
        putString(context, ADVERT_ID, advertId);
    }

    public static boolean getAdvertIdEnabled(Context context) {
        return preferences(context).getBoolean(ADVERT_ID_ENABLED, false);
    }

    public static void saveAdvertIdEnabled(Context context, boolean advertIdEnabled) {
        preferences(context).edit().putBoolean(ADVERT_ID_ENABLED, advertIdEnabled).apply();
    }

    /**
     * @return the date of the last audience update, the epoch when there was none
     */
    public static Date getLastAudienceUpdateDate(Context context) {
        // The default of 0 gives the epoch, so a missing update date reads as far in the past.
        return new Date(preferences(context).getLong(LAST_AUDIENCE_UPDATE, 0));
    }

    public static void setLastAudienceUpdateDate(Context context, Date date) {
        preferences(context).edit().putLong(LAST_AUDIENCE_UPDATE, date.getTime()).apply();
    }

    /**
     * @return the stored audience tag map, null when there is none
     */
    public static HashMap<String, ArrayList<String>> getAudienceResponseMap(Context context) {
        String json = preferences(context).getString(AUDIENCE_RESPONSE_MAP, null);
        // A stored JSON null, which is what saving a null map writes, also comes back as null.
        return json == null ? null : new Gson().<HashMap<String, ArrayList<String>>>fromJson(json, MAP_TYPE);
    }

    public static void saveAudienceResponseMap(Context context, HashMap<String, ArrayList<String>> map) {
        // A null map is serialised as the text null, and getAudienceResponseMap turns that back
        // into null.
        putString(context, AUDIENCE_RESPONSE_MAP, new Gson().toJson(map, MAP_TYPE));
    }
}
