/*
 * Runs one audience POST off the main thread. doInBackground opens the connection, writes the
 * payload and reads the answer, and leaves the status and error text in fields that onPostExecute
 * reads later on the main thread. A non-null GLResponse from the background step means success,
 * and null sends the stored statusCode and errorMessage to GLRequestFailed. AsyncTask runs an
 * instance only once, so these fields hold that one request's outcome.
 */
package io.garleren.sdk.network;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * POSTs a request's payload as JSON with the api token, and hands a 200 answer, parsed into the
 * request's response class, to GLRequestSuccess; anything else goes to GLRequestFailed.
 */
public class GLPostReqAsync extends AsyncTask<GLRequest, Void, GLResponse> {

    private static final String TAG = "GarlerenSDK";

    /**
     * The status handed to GLRequestFailed when no answer came at all.
     */
    public static final int NO_RESPONSE = -1;

    private final String apiToken;
    private final GLRequestDone done;
    /**
     * Starts at NO_RESPONSE, so a failure before getResponseCode, such as an unreachable host or a
     * connect timeout, reports -1. Once a response code has arrived it stays, even if parsing the
     * body then throws.
     */
    private int statusCode = NO_RESPONSE;
    private String errorMessage;

    public GLPostReqAsync(String apiToken, GLRequestDone done) {
        this.apiToken = apiToken;
        this.done = done;
    }

    @Override
    protected GLResponse doInBackground(GLRequest... requests) {
        // Only the first request is used; any further ones passed to execute are ignored.
        GLRequest request = requests[0];
        Gson gson = new Gson();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Both timeouts are in milliseconds: 15 s to connect and 10 s per read. When one runs
            // out, the exception lands in the catch below.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("X-Api-Token", apiToken);
            try (OutputStream outputStream = connection.getOutputStream()) {
                outputStream.write(gson.toJson(request.payload).getBytes(StandardCharsets.UTF_8));
            }

            statusCode = connection.getResponseCode();
            if (statusCode == HttpURLConnection.HTTP_OK) {
                try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                    // The reader closes here, before the finally block disconnects the connection.
                    return new GLResponse(gson.fromJson(reader, request.responseClass));
                }
            }
            // A non-200 answer's body is never read; the message names the code and the address.
            errorMessage = "HTTP " + statusCode + " from " + request.url;
        } catch (Exception e) {
            errorMessage = e.toString();
            Log.e(TAG + " Error", errorMessage);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Null tells onPostExecute to take the failure path with the fields set above.
        return null;
    }

    @Override
    protected void onPostExecute(GLResponse response) {
        // AsyncTask calls this on the main thread, so GLRequestDone callbacks may touch UI state.
        if (response != null) {
            done.GLRequestSuccess(response);
        } else {
            done.GLRequestFailed(statusCode, errorMessage);
        }
    }
}
