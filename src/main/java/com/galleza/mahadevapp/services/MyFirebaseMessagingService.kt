/*
 * Handles incoming push messages in two independent steps. First, a data payload key selects a
 * sync signal "1", "2" or "3" that is posted to EventBus as a MessageEvent. Signal "3" also stores
 * the new-notification flag in SharedPref. Then, if the message also carries a notification
 * payload, a notification is built on the "Sync" channel. Tapping it opens MainActivity.
 */
package com.galleza.mahadevapp.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import com.galleza.mahadevapp.MainActivity
import com.galleza.mahadevapp.R
import com.galleza.mahadevapp.Utils.NOTIF_ID
import com.galleza.mahadevapp.Utils.SharedPref
import com.galleza.mahadevapp.Utils.keyNewNotif
import com.galleza.mahadevapp.models.MessageEvent
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.greenrobot.eventbus.EventBus

class MyFirebaseMessagingService : FirebaseMessagingService() {
    /**
     * The builder and the NotificationChannel below both use this id, so changing it in one place
     * but not the other leaves the notification without its channel.
     */
    private var notif_channel_id = "Sync"

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        if (remoteMessage.data.isNotEmpty()) {
            // Values are compared as strings; a missing key or any other value posts no event.
            if (remoteMessage.data["com.galleza.mahadevapp.SYNC"] == "1" ) {
                Log.d("MyFirebaseService", "Trigger Sync")
                EventBus.getDefault().post(MessageEvent("1"))
            }else if (remoteMessage.data["com.galleza.mahadevapp.SYNC"] == "2" ) {
                Log.d("MyFirebaseService", "Trigger Sync")
                EventBus.getDefault().post(MessageEvent("2"))
            }else if (remoteMessage.data["com.galleza.mahadevapp.SYNC"] == "3" ) {
                // The flag is written before the event is posted, so a subscriber handling "3"
                // already sees it set.
                SharedPref.setBooleanValue(this, keyNewNotif,true)
                EventBus.getDefault().post(MessageEvent("3"))
            }

        }

        // A data-only message (a sync trigger) has nothing to show.
        val notification = remoteMessage.notification ?: return
        val title = notification.title
        val body = notification.body

        Log.d("MyFirebaseService", "Title : $title Body $body")

        val builder = NotificationCompat.Builder(this, notif_channel_id)
            .setSmallIcon(R.mipmap.ic_app_icon)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)

        val resultIntent = Intent(this, MainActivity::class.java)
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Assigning flags replaces the flag added just above; the combined value brings an
        // existing MainActivity to the front instead of stacking a new copy.
        resultIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        // FLAG_CANCEL_CURRENT discards any earlier pending intent with request code NOTIF_ID, so
        // only the latest tap target stays valid.
        val resultPendingIntent = PendingIntent.getActivity(
            this,
            NOTIF_ID, resultIntent,
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        builder.setContentIntent(resultPendingIntent)

        val notifManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val importance = NotificationManager.IMPORTANCE_DEFAULT
        val channel = NotificationChannel(notif_channel_id, "Default channel", importance)
        // Creating a channel whose id already exists does not add a duplicate, so this runs on
        // every message.
        notifManager.createNotificationChannel(channel)

        // Issue notification
        notifManager.notify(NOTIF_ID, builder.build())
    }
}
