/*
 * Checks GLManager's audience tag flow against StandInServer. Tags fetched with a valid api token
 * reach the GLEvent callback and are stored; stored tags answer until they age; a location is sent
 * rounded unless the manager is IP-only; a refused token reaches the error callback. It also
 * checks the static map helpers. GLManager is reached through getInstance, so each test calls init
 * and sets the callback again. The tags and errorStatus fields record what the callback last
 * received.
 */
package io.garleren.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;

import io.garleren.sdk.engine.GLEvent;
import io.garleren.sdk.engine.GLManager;
import io.garleren.sdk.network.GLPostReqAsync;
import io.garleren.sdk.utils.GLSharedPreferences;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class GLManagerTest {

    /**
     * StandInServer accepts this token and refuses others, such as "wrong-token" below.
     */
    private static final String API_TOKEN = "demo-api-token";

    private final Context context = RuntimeEnvironment.getApplication();
    private HashMap<String, ArrayList<String>> tags;
    private int errorStatus;

    private final GLEvent callback = new GLEvent() {
        @Override
        public void garlerenTagsUpdated(HashMap<String, ArrayList<String>> updatedTags) {
            tags = updatedTags;
        }

        @Override
        public void tagsUpdateError(int statusCode, String errorMessage) {
            errorStatus = statusCode;
        }
    };

    @BeforeClass
    public static void startServers() throws Exception {
        StandInServer.start();
    }

    @Before
    public void runRequestsAtOnce() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Runs what the main thread has due, the SDK's retry delay included.
     */
    private static void settle() {
        // Moves the paused main looper's clock 2 s ahead and runs every task that falls due in
        // that time.
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofSeconds(2));
    }

    private GLManager start(String apiToken, boolean forceIpOnly) {
        GLManager manager = GLManager.getInstance();
        manager.init(context, apiToken, forceIpOnly);
        manager.setGarlerenTagsCallback(callback);
        return manager;
    }

    @Test
    public void tagsReachTheCallbackAndAreStoredWithTheServiceUrl() throws Exception {
        GLManager manager = start(API_TOKEN, false);
        manager.getGarlerenTags();

        settle();
        // No location was given, so StandInServer tags the location as "ip".
        assertEquals(List.of("ip"), tags.get("location"));
        assertEquals(tags, manager.getCachedGarlerenTags());
        // StandInServer's answer builds serviceUrl from the Host header and the path, so the value
        // matches the default base address, and its presence shows the answer's serviceUrl was
        // saved.
        assertEquals("https://audience-api.garleren.example", GLSharedPreferences.getSharedPreferencesUrls(context));
    }

    @Test
    public void storedTagsAnswerWithoutARequestUntilTheyExpire() throws Exception {
        GLManager manager = start(API_TOKEN, false);
        manager.getGarlerenTags();
        settle();
        HashMap<String, ArrayList<String>> first = tags;

        // With the server down, getting the same tags back shows they came from storage and not
        // from a request.
        StandInServer.stop();
        try {
            tags = null;
            manager.getGarlerenTags();
            settle();
            assertEquals(first, tags);

            // Moves the last update 91 000 ms into the past. The next call then sends a request,
            // which fails with NO_RESPONSE because the server is down.
            GLSharedPreferences.setLastAudienceUpdateDate(context, new Date(System.currentTimeMillis() - 91_000));
            manager.getGarlerenTags();
            settle();
            assertEquals(GLPostReqAsync.NO_RESPONSE, errorStatus);
        } finally {
            StandInServer.start();
        }
    }

    @Test
    public void aLocationIsSentRoundedAndNoneWhenIpOnly() throws Exception {
        // The fine-location permission is granted so the manager may use the mock location.
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        GLManager manager = start(API_TOKEN, false);
        Location location = new Location("mock");
        location.setLatitude(59.334567);
        location.setLongitude(18.071234);
        manager.setMockLocation(location);
        // With 2 decimals, 59.334567 and 18.071234 become 59.33 and 18.07, which StandInServer
        // echoes back as the "59.33,18.07" tag.
        manager.setGeoFixDecimals(2);
        manager.onConnected(null);
        settle();
        assertEquals(List.of("59.33,18.07"), tags.get("location"));

        // disableCaching is static, so it is reset in finally to keep it from reaching other
        // tests.
        GLManager.disableCaching = true;
        try {
            tags = null;
            // With forceIpOnly, onConnected sends nothing and tags stay null. Only the explicit
            // getGarlerenTags call then fetches, with location "ip".
            start(API_TOKEN, true).onConnected(null);
            settle();
            assertNull(tags);
            manager.getGarlerenTags();
            settle();
            assertEquals(List.of("ip"), tags.get("location"));
        } finally {
            GLManager.disableCaching = false;
        }
    }

    @Test
    public void aRefusedTokenReachesTheErrorCallback() throws Exception {
        start("wrong-token", false).getGarlerenTags();

        settle();
        // StandInServer answers 403 to an unknown token; the code passes through GLRequestFailed
        // to tagsUpdateError.
        assertEquals(403, errorStatus);
        assertNull(tags);
    }

    @Test
    public void tagMapsTurnIntoAListAndAQueryString() {
        // A LinkedHashMap keeps insertion order, so the expected list and query string have a
        // fixed order.
        HashMap<String, ArrayList<String>> map = new LinkedHashMap<>();
        map.put("age", new ArrayList<>(List.of("18-24", "25 34")));
        map.put("none", new ArrayList<>());
        map.put("city", new ArrayList<>(List.of("Umeå")));

        // The empty "none" list adds nothing to the result.
        assertEquals(List.of("18-24", "25 34", "Umeå"), GLManager.mapToArrayList(map));
        // Values are percent-encoded as UTF-8 with a space as %20: "25 34" becomes 25%2034 and
        // "Umeå" becomes Ume%C3%A5. The empty key is left out.
        assertEquals("age=18-24&age=25%2034&city=Ume%C3%A5", GLManager.map2QueryString(map));
    }
}
