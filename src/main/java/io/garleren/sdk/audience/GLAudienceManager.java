/*
 * Fetches the audience tag map for a GLEvent callback, serving the map stored in shared
 * preferences when the last update is recent enough and otherwise posting a payload to the
 * audience endpoint. getAudiences compares the stored last-update date with the cache window, then
 * builds a GLRequestPayload with optional rounded coordinates and sends it through GLPostReqAsync.
 * On success, a non-empty mapping goes to the callback and is stored with a fresh timestamp, which
 * the next cache check reads. Failures are logged and passed to tagsUpdateError.
 */
package io.garleren.sdk.audience;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import io.garleren.sdk.engine.GLEvent;
import io.garleren.sdk.engine.GLManager;
import io.garleren.sdk.network.GLEndPoints;
import io.garleren.sdk.network.GLPostReqAsync;
import io.garleren.sdk.network.GLRequest;
import io.garleren.sdk.network.GLRequestDone;
import io.garleren.sdk.network.GLRequestPayload;
import io.garleren.sdk.network.GLResponse;
import io.garleren.sdk.utils.GLSharedPreferences;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class GLAudienceManager {

    /**
     * Cache window in seconds. The constructor caps it at 90, so passing 300 yields 90 while 30
     * stays 30.
     */
    private int tagCacheExpireSeconds;
    private String apiToken;

    public GLAudienceManager(final String apiToken, int tagCacheExpireSeconds) {
        this.apiToken = apiToken;
        this.tagCacheExpireSeconds = Math.min(tagCacheExpireSeconds, 90);
    }

    /**
     * Rounds to n decimal places by scaling: roundToN(59.334591, 5) scales to 5933459.1, rounds to
     * 5933459 and divides back to 59.33459.
     */
    private static double roundToN(double value, int n) {
        double pow = Math.pow(10d, n);
        return Math.round(value * pow) / pow;
    }

    public void getAudiences(final Context context, Location location, final GLEvent callback, final int decimals) {

        // prevent null pointers, exit if no callback for tags has been set
        if(callback == null) {
            // Nothing is requested or cached without a callback, since both result paths report
            // only through it.
            return;
        }

        Date lastAudienceDate = GLSharedPreferences.getLastAudienceUpdateDate(context);
        Date currentDate = new Date();

        long diff = currentDate.getTime() - lastAudienceDate.getTime();

        if(GLManager.disableCaching) {
            Log.d("GarlerenSDK", "#Caching disabled, please enable for production - Garleren");
        }

        // A cache hit needs a positive age below the window: stored 30 s ago with a 90 s window
        // serves the cache, while a zero or negative age from a clock change forces a request.
        if (!GLManager.disableCaching && diff > 0 && TimeUnit.MILLISECONDS.toSeconds(diff) < tagCacheExpireSeconds) {

            // hand back the last known array of tags
            final HashMap<String, ArrayList<String>> cachedGarlerenTags = GLSharedPreferences.getAudienceResponseMap(context);

            // A null stored map falls through to the network request instead of returning.
            if(cachedGarlerenTags != null) {
                callback.garlerenTagsUpdated(cachedGarlerenTags);
                return;
            } 

        } 

        // prepair audience call
        GLRequestPayload payload = new GLRequestPayload(context);
        payload.decimals = decimals;

        if (location != null) {
            payload.ftime = location.getTime();

            payload.lat = roundToN(location.getLatitude(), decimals);
            payload.lon = roundToN(location.getLongitude(), decimals);

            // in case we use fused location add extra params
            payload.speed = location.getSpeed();
            payload.course = location.getBearing();
        }

        GLRequest request = new GLRequest(payload, GLEndPoints.baseURL(context) + "/audience/", GLUserTags.class);

        // GLAUdienceManager is only used for this request, no need for instance
        new GLPostReqAsync(apiToken, new GLRequestDone() {
            @Override
            public void GLRequestSuccess(GLResponse response) {

                 // update services URL in case we have one from garleren
                if (response.responseObject != null) {

                    final GLUserTags userTags = (GLUserTags) response.responseObject;

                    // An empty or null mapping neither reaches the callback nor refreshes the
                    // stored timestamp, so the next call requests again.
                    if (userTags.mapping != null && userTags.mapping.size() > 0) {

                        callback.garlerenTagsUpdated(userTags.mapping);

                        //save new date and response
                        GLSharedPreferences.setLastAudienceUpdateDate(context, new Date());
                        GLSharedPreferences.saveAudienceResponseMap(context, userTags.mapping);
                    }

                    // The service URL is stored whether or not tags came back.
                    if(userTags.getServiceUrl() != null) {
                        GLSharedPreferences.saveServiceURL(context, userTags.getServiceUrl());
                    }
                }

            }

            @Override
            public void GLRequestFailed(int statusCode, String errorMessage) {
                Log.d("GarlerenSDK", errorMessage);

                // send error back
                callback.tagsUpdateError(statusCode, errorMessage);
            }
        }).execute(request);
    }
}
