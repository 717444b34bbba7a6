/*
 * Handles Firebase Cloud Messaging callbacks. A refreshed token goes to TokenUpdater along with
 * the app's private preferences, and each incoming message becomes a high-priority notification.
 * The notification title comes from the data key "body". The "url" and "messageID" keys ride as
 * extras on an intent that opens MainActivity when the notification is tapped. The "url" value is
 * first resolved against the stored "baseUrl".
 */
package eu.zalvania.lab.ntmwrapp.pushMessages

import android.annotation.TargetApi
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.RingtoneManager
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import eu.zalvania.lab.ntmwrapp.R
import eu.zalvania.lab.ntmwrapp.activities.MainActivity
import eu.zalvania.lab.ntmwrapp.device.TokenUpdater
import java.util.Random

class PushMessageService : FirebaseMessagingService() {

    private val ADMIN_CHANNEL_ID = "42"
    private lateinit var notificationManager: NotificationManager

    override fun onNewToken(token: String) {
        val sharedPrefs = getSharedPreferences("teknomedia.ntm.ntmwrapper.preferences", Context.MODE_PRIVATE)
        super.onNewToken(token)
        TokenUpdater().updateToken(sharedPrefs, token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        sendNotification(remoteMessage)
    }

    private fun sendNotification(message: RemoteMessage) {
        // A missing "url" key skips createAbsoluteUrl and leaves the extra null.
        val url = message.data["url"]?.let { createAbsoluteUrl(it) }
        var intent = Intent(applicationContext, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.putExtra("url" , url)
        intent.putExtra("messageID", message.data["messageID"])
        // Using the current time as the request code gives each notification its own
        // PendingIntent. With a fixed code, intents that differ only in extras would match, and
        // FLAG_UPDATE_CURRENT would overwrite an earlier notification's url and messageID.
        val pendingIntent = PendingIntent.getActivity(this, System.currentTimeMillis().toInt(), intent ,PendingIntent.FLAG_UPDATE_CURRENT)

        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // This must come after the assignment above, because setupNotificationChannels reads the
        // lateinit notificationManager.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            setupNotificationChannels()
        }

        // The random id falls in 0..59999, so a new message normally adds a notification. A
        // repeated id replaces the one already shown.
        val notificationID = Random().nextInt(60000)

        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        var notificationBuilder = NotificationCompat.Builder(this, ADMIN_CHANNEL_ID)
            .setColor(ContextCompat.getColor(applicationContext, R.color.colorPrimary))
            .setSmallIcon(R.drawable.inv_logo)
            .setContentTitle(message.data["body"])
            .setSound(defaultSoundUri)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)

        notificationManager.notify(notificationID , notificationBuilder.build())
    }

    private fun createAbsoluteUrl(relativeURL : String) : String {
        val sharedPrefs = getSharedPreferences("teknomedia.ntm.ntmwrapper.preferences", Context.MODE_PRIVATE)
        val baseUrl = sharedPrefs.getString("baseUrl", "")

        return if (!relativeURL.contains("https://")) {
            baseUrl + relativeURL
        } else relativeURL
    }

    @TargetApi(android.os.Build.VERSION_CODES.O)
    private fun setupNotificationChannels() {
        val adminChannelName = "Nyheter"
        val adminChannelDescription = "Senaste Nyheter"

        val adminChannel = NotificationChannel(ADMIN_CHANNEL_ID, adminChannelName, NotificationManager.IMPORTANCE_HIGH)
        adminChannel.description = adminChannelDescription
        adminChannel.enableLights(true)
        adminChannel.lightColor = Color.RED
        adminChannel.enableVibration(true)
        adminChannel.setShowBadge(true)
        notificationManager.createNotificationChannel(adminChannel)
    }
}
