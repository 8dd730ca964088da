// Stand-in for Firebase Cloud Messaging's service base. The intent that starts the service carries
// one message: extras "notification.title" and "notification.body" (the notification payload, absent
// when it has none), "messageId", "sentTime" (a Long, epoch ms); every other string extra is a data
// field.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Calls onMessageReceived on the main thread, from the starting intent's extras, whereas Firebase
 * calls it on a background thread.
 */
open class FirebaseMessagingService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val extras = intent?.extras ?: return START_NOT_STICKY
        val title = extras.getString("notification.title")
        val body = extras.getString("notification.body")
        val data = extras.keySet().filter { it !in messageKeys }
            .mapNotNull { key -> extras.getString(key)?.let { key to it } }.toMap()
        onMessageReceived(
            RemoteMessage(
                data,
                if (title != null || body != null) RemoteMessage.Notification(title, body) else null,
                extras.getLong("sentTime"),
                extras.getString("messageId")
            )
        )
        return START_NOT_STICKY
    }

    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    private companion object {
        /** The extras that are not data fields. */
        val messageKeys = setOf("notification.title", "notification.body", "messageId", "sentTime")
    }
}
