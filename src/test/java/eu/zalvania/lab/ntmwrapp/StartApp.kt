/*
 * Plays through the app's start as Android and Firebase would and prints what happened. It reads
 * the launcher activity and the MESSAGING_EVENT service from the merged manifest instead of naming
 * their classes, starts each one, then prints the loaded page, the stored device identifier and
 * the URL that the notification opens. Like the tests, it runs AsyncTasks inline and idles the
 * main looper after each step, so that posted results have been applied before anything is
 * printed.
 */
package eu.zalvania.lab.ntmwrapp

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import eu.zalvania.lab.ntmwrapp.activities.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPausedAsyncTask
import standin.StandInServer

/**
 * The app's start: runs it in Robolectric against the stand-in servers, as Android and Firebase
 * would, and prints what it did. Left out of the plain `mvn test`: `mvn -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        // The server is not stopped afterwards; it stays up for the rest of the JVM.
        StandInServer.start()
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
        val app = RuntimeEnvironment.getApplication()

        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The activity class comes from the launcher intent's component, and the cast below
        // expects it to be MainActivity.
        val activityClass = Class.forName(launcher.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(activityClass, launcher).setup().get() as MainActivity
        ShadowLooper.idleMainLooper()
        println("WebView loaded: " + shadowOf(activity.webView).lastLoadedUrl)

        // single() throws unless exactly one service in the package handles the Firebase messaging
        // action.
        val messaging = app.packageManager.queryIntentServices(
            Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0).single()
        val serviceClass = Class.forName(messaging.serviceInfo.name).asSubclass(Service::class.java)
        val service = Robolectric.setupService(serviceClass) as FirebaseMessagingService
        service.onNewToken("firebase-token-1")
        // Lets the registration task's posted result store the identifier before it is read.
        ShadowLooper.idleMainLooper()
        val prefs = app.getSharedPreferences("teknomedia.ntm.ntmwrapper.preferences", Context.MODE_PRIVATE)
        println("Device identifier: " + prefs.getString("identifier", ""))

        service.onMessageReceived(RemoteMessage.Builder("app")
            .addData("body", "Breaking news").addData("url", "/article/1").addData("messageID", "1").build())
        // One message was sent, so single() expects exactly one notification.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        println("Notification: " + notification.extras.getString(Notification.EXTRA_TITLE)
            + " -> " + shadowOf(notification.contentIntent).savedIntent.getStringExtra("url"))
    }
}
