package io.garleren.sdk.network;

import android.content.Context;

import io.garleren.sdk.utils.GLSharedPreferences;

public class GLEndPoints {

    private static final String DEFAULT_BASE_URL = "https://audience-api.garleren.example";

    /**
     * The service URL that the audience service sent last, else the default one.
     */
    public static String baseURL(Context context) {
        String serviceURL = GLSharedPreferences.getSharedPreferencesUrls(context);
        // Any stored value wins; only a missing key falls back to the default.
        return serviceURL != null ? serviceURL : DEFAULT_BASE_URL;
    }
}
