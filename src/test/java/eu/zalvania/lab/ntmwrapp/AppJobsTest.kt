/*
 * Runs the app's jobs under Robolectric against StandInServer, which is started once for the
 * class: launching MainActivity, registering the device through PushMessageService, showing
 * notifications, and the page's JavaScript interface calls. Before each test, AsyncTasks are set
 * to run inline. Their results and runOnUiThread blocks are still posted to the main looper, so
 * each step idles that looper before asserting. StandInServer's devices and readMessages are
 * static and build up across tests.
 */
package eu.zalvania.lab.ntmwrapp

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.webkit.WebView
import com.google.firebase.messaging.RemoteMessage
import eu.zalvania.lab.ntmwrapp.activities.ExternalURLActivity
import eu.zalvania.lab.ntmwrapp.activities.MainActivity
import eu.zalvania.lab.ntmwrapp.pushMessages.PushMessageService
import eu.zalvania.lab.ntmwrapp.webViews.JavaScriptWebInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPausedAsyncTask
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class AppJobsTest {

    companion object {
        /**
         * The site address that the settings answer carries.
         */
        const val SITE = "https://www.newspaper.example"

        @BeforeClass
        @JvmStatic
        fun startServers() = StandInServer.start()
    }

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("teknomedia.ntm.ntmwrapper.preferences", Context.MODE_PRIVATE)

    @Before
    fun runTasksAtOnce() = ShadowPausedAsyncTask.overrideExecutor { it.run() }

    private fun idle() = ShadowLooper.idleMainLooper()

    private fun launch(intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!): MainActivity {
        // setup() runs onCreate through onResume. The settings task's callback, which loads the
        // WebView, only runs at the idle() below.
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        idle()
        return activity
    }

    private fun loadedUrl(activity: MainActivity) = shadowOf(activity.webView).lastLoadedUrl

    /** The interface that the activity gave its page. */
    private fun page(webView: WebView) = shadowOf(webView).getJavascriptInterface("Android") as JavaScriptWebInterface

    /** The page calls the interface on a background thread. */
    private fun fromPage(call: () -> Unit) {
        // The call has to come from another thread so that runOnUiThread posts instead of running
        // at once; join waits for that post, and idle() then runs it.
        val thread = Thread(call)
        thread.start()
        thread.join()
        idle()
    }

    private fun registerDevice(token: String): String {
        Robolectric.setupService(PushMessageService::class.java).onNewToken(token)
        idle()
        // The service writes this only after the server has answered; it is empty when no
        // identifier was stored.
        return prefs.getString("identifier", "")!!
    }

    @Test
    fun mainScreenLoadsAndStoresTheSiteFromTheSettings() {
        val activity = launch()

        assertEquals(SITE, loadedUrl(activity))
        assertEquals(SITE, prefs.getString("baseUrl", null))
        assertTrue(activity.webView.settings.javaScriptEnabled)
        assertNotNull(page(activity.webView))
    }

    @Test
    fun withoutTheSettingsTheSiteStoredBeforeIsLoaded() {
        prefs.edit().putString("baseUrl", "https://old.newspaper.example").apply()
        // With the server down the settings request fails, so MainActivity loads the stored
        // baseUrl. The server is restarted in finally so that the later tests can reach it.
        StandInServer.stop()
        try {
            assertEquals("https://old.newspaper.example", loadedUrl(launch()))
        } finally {
            StandInServer.start()
        }
    }

    @Test
    fun openedFromANotificationLoadsItsUrlAndReportsTheMessageRead() {
        prefs.edit().putString("identifier", "device-7").apply()
        val intent = Intent(app, MainActivity::class.java)
            .putExtra("url", "$SITE/article/1")
            .putExtra("messageID", "message-1")

        assertEquals("$SITE/article/1", loadedUrl(launch(intent)))
        // Takes the last report because the static list still holds reports from earlier tests.
        val read = StandInServer.readMessages.last()
        assertEquals("message-1", read["messageID"].asString)
        assertEquals("device-7", read["identifier"].asString)
    }

    @Test
    fun aNewTokenRegistersTheDeviceThenUpdatesIt() {
        val identifier = registerDevice("token-1")

        assertEquals("token-1", StandInServer.devices[identifier]!!["token"])
        assertEquals("token-1", prefs.getString("deviceToken", null))
        // StandInServer numbers devices from 1, so a stored id above 0 shows the registration
        // answer was saved.
        assertTrue(prefs.getInt("id", 0) > 0)

        // The second token keeps the same identifier, so it updated the existing device and did
        // not register a new one.
        assertEquals(identifier, registerDevice("token-2"))
        assertEquals("token-2", StandInServer.devices[identifier]!!["token"])
        assertEquals("token-2", prefs.getString("deviceToken", null))
    }

    @Test
    fun aFailedServerCallKeepsTheStoredValues() {
        // StandInServer holds no device for this identifier, so the server call fails, and neither
        // stored value may change.
        prefs.edit().putString("identifier", "unknown-device").putString("deviceToken", "old-token").apply()

        registerDevice("new-token")

        assertEquals("unknown-device", prefs.getString("identifier", null))
        assertEquals("old-token", prefs.getString("deviceToken", null))
    }

    @Test
    fun aPushMessageShowsANotificationThatOpensItsAbsoluteUrl() {
        // The stored baseUrl is what the relative "/article/2" is resolved against, which gives
        // SITE followed by /article/2.
        prefs.edit().putString("baseUrl", SITE).apply()
        val service = Robolectric.setupService(PushMessageService::class.java)
        service.onMessageReceived(RemoteMessage.Builder("app")
            .addData("body", "Relative").addData("url", "/article/2").addData("messageID", "message-2").build())
        service.onMessageReceived(RemoteMessage.Builder("app")
            .addData("body", "Absolute").addData("url", "https://other.example/a").build())

        // Maps each notification's title, which comes from the message's "body", to the intent
        // that its PendingIntent would send.
        val opens = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .associate { it.extras.getString(Notification.EXTRA_TITLE) to shadowOf(it.contentIntent).savedIntent }
        assertEquals(MainActivity::class.java.name, opens["Relative"]!!.component!!.className)
        assertEquals("$SITE/article/2", opens["Relative"]!!.getStringExtra("url"))
        assertEquals("message-2", opens["Relative"]!!.getStringExtra("messageID"))
        assertEquals("https://other.example/a", opens["Absolute"]!!.getStringExtra("url"))
    }

    @Test
    fun logInAndOutFromThePageRecordTheUserOnTheDevice() {
        val identifier = registerDevice("token-3")
        val page = page(launch().webView)

        fromPage { page.getJwtToken("jwt-of-a-reader") }
        assertNotNull(StandInServer.devices[identifier]!!["userID"])

        fromPage { page.logOut("") }
        assertNull(StandInServer.devices[identifier]!!["userID"])
    }

    @Test
    fun aLinkToAnotherHostOpensInExternalURLActivityWhereSharingWorks() {
        val main = launch()
        val client = shadowOf(main.webView).webViewClient
        // Calls the deprecated String overload directly, since that is the one MainActivity
        // overrides.
        @Suppress("DEPRECATION")
        assertFalse(client.shouldOverrideUrlLoading(main.webView, "$SITE/article/3"))
        @Suppress("DEPRECATION")
        assertTrue(client.shouldOverrideUrlLoading(main.webView, "https://other.example/page"))

        // The intent that MainActivity started for the other-host link, used to open
        // ExternalURLActivity as Android would.
        val external = Robolectric.buildActivity(ExternalURLActivity::class.java,
            shadowOf(main).nextStartedActivity).setup().get()
        assertEquals("https://other.example/page", shadowOf(external.webView).lastLoadedUrl)

        fromPage { page(external.webView).shareArticle("") }
        assertShared("https://other.example/page", shadowOf(external).nextStartedActivity)
        fromPage { page(main.webView).shareArticle("") }
        // The main screen shares the site address it loaded at launch.
        assertShared(SITE, shadowOf(main).nextStartedActivity)
    }

    private fun assertShared(url: String, chooser: Intent) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        assertEquals(url, send.getStringExtra(Intent.EXTRA_TEXT))
    }
}
