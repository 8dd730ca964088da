/*
 * Turns each incoming FCM message into a localized, high-priority notification that opens
 * MainActivity. It then records the arrival twice off the main thread: as a Firebase Analytics
 * event and as a JSON POST to a configurable log URL. onMessageReceived drives the whole flow.
 * Each step that needs the language code reads it from the FlutterSharedPreferences file, so a
 * change there applies to the next message.
 */
package com.example.stms_parent

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import h2.NotificationIcons
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MyFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Chooses a table by language code: ar and nl have their own, and every other code gets
     * English. Within a table, any titleKey or bodyKey outside the listed constants falls to the
     * last entry; for example, fr with TITLE_NOTE_DROP gives Drop Notification.
     */
    private fun getLocalizedText(lang: String, titleKey: String, bodyKey: String): Pair<String, String> {
        return when (lang) {
            "ar" -> {
                val title = when (titleKey) {
                    "TITLE_NOTE_PICK" -> "اختر الإخطار"
                    "TITLE_NOTE_DROP" -> "إسقاط الإخطار"
                    "TITLE_NOTE_CANCEL" -> "اختر إلغاء الإخطار"
                    else -> "إسقاط إشعار الإلغاء"
                }
                val body = when (bodyKey) {
                    "BODY_NOTE_PICK" -> "لقد تم اختيار طفلك."
                    "BODY_NOTE_DROP" -> "لقد تم إسقاط طفلك."
                    "BODY_NOTE_CANCEL" -> "لقد تم إلغاء اختيار طفلنا."
                    else -> "لقد تم إلغاء إسقاط طفلك."
                }
                Pair(title, body)
            }
            "nl" -> {
                val title = when (titleKey) {
                    "TITLE_NOTE_PICK" -> "Verwachte tijd"
                    "TITLE_NOTE_DROP" -> "elding laten vallen"
                    "TITLE_NOTE_CANCEL" -> "Kies Annuleringsmelding"
                    else -> "Annuleermelding verwijderen"
                }
                val body = when (bodyKey) {
                    "BODY_NOTE_PICK" -> "Uw kind is uitgekozen."
                    "BODY_NOTE_DROP" -> "Uw kind is afgezet."
                    "BODY_NOTE_CANCEL" -> "De keuze van uw kind is geannuleerd."
                    else -> "Yonze kinderopvang is geannuleerd."
                }
                Pair(title, body)
            }
            else -> {
                val title = when (titleKey) {
                    "TITLE_NOTE_PICK" -> "Pick Notification"
                    "TITLE_NOTE_DROP" -> "Drop Notification"
                    "TITLE_NOTE_CANCEL" -> "Pick Cancel Notification"
                    else -> "Drop Cancel Notification"
                }
                val body = when (bodyKey) {
                    "BODY_NOTE_PICK" -> "Your child has been picked."
                    "BODY_NOTE_DROP" -> "Your child has been dropped."
                    "BODY_NOTE_CANCEL" -> "Your child pick has been cancel."
                    else -> "Your child drop has been cancel."
                }
                Pair(title, body)
            }
        }
    }

    /**
     * One client per service instance, so every log call shares its connection pool and
     * dispatcher.
     */
    private val client = OkHttpClient()

    private fun getCurrentLocale(): String {
        // Returns en when the key is absent, which makes getLocalizedText use its English table.
        return getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE)
            .getString("flutter.languageCode", "en") ?: "en"
    }

    private fun getFormattedTime(epochTime: Long? = null): String {
        // A non-null epochTime is read as milliseconds since the epoch, the unit of
        // RemoteMessage.sentTime; null formats the current moment.
        val sdf = SimpleDateFormat("yyyy-MM-dd hh:mm:ss.SSS a", Locale.getDefault())
        val date = if (epochTime != null) Date(epochTime) else Date()
        println("time format-  ${sdf.format(date)}")
        return sdf.format(date)
    }

    private fun logNotificationReceived(title: String, body: String, routeId: String, studentId: String, currentTime: String,messageSentTime:String,serverTime:String) {
        // Every parameter is a string; the sent time arrives already formatted, and serverTime is
        // the raw timestamp field from the message data.
        val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        val bundle = Bundle().apply {
            putString("notification_title", title)
            putString("notification_body", body)
            putString("received_time", currentTime)
            putString("route_id", routeId)
            putString("student_id", studentId)
            putString("device_model", Build.MODEL)
            putString("os_version", Build.VERSION.RELEASE)
            putString("language", getCurrentLocale())
            putString("source", "native_android")
            putString("sentTime",messageSentTime)
            putString("serverTime",serverTime)
        }
        firebaseAnalytics.logEvent("notification_received_in_android", bundle)
    }

    /**
     * Fire-and-forget: the call is enqueued on OkHttp's dispatcher, and LogCallback only logs the
     * outcome, so nothing is retried or returned to the caller.
     */
    private fun sendLogToGoogleSheet(
        eventName: String,
        title: String, 
        body: String, 
        routeId: String, 
        studentId: String, 
        currentTime: String, 
        messageSentTime:String,
        messageId:String,
        serverTime:String
    ) {
        val json = JSONObject().apply {
            put("eventName", eventName)
            put("title", title)
            put("body", body)
            put("routeId", routeId)
            put("studentId", studentId)
            put("deviceModel", Build.MODEL)
            put("osVersion", Build.VERSION.RELEASE)
            put("language", getCurrentLocale())
            put("timestamp", currentTime)
            put("source", "Android_Native")
            put("messageSentTime",messageSentTime)
            put("serverTime",serverTime)
            put("messageId",messageId)
        }
        
        val requestBody = json.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
        // Reads flutter.logSheetUrl on each call and uses the fixed fallback when the key is
        // absent. A value that is not a valid URL makes url() throw, and the caller's catch
        // absorbs that.
        val request = Request.Builder()
            .url(getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE)
                .getString("flutter.logSheetUrl", null) ?: "https://script.google.com/macros/s/YOUR_SCRIPT_ID/exec")
            .post(requestBody)
            .build()

        client.newCall(request).enqueue(LogCallback())
    }

    private fun showNotification(title: String, body: String, routeId: String, studentId: String) {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // On API 26+ the channel is created on each call. Recreating an existing id does not
        // change its importance, lights or vibration, so edits to these values do not reach
        // devices that already have the channel.
        val channelId = "vts_parent_channel"
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                channelId,
                "VTS Parent Notifications",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Notifications for VTS Parent app"
                enableLights(true)
                lightColor = Color.BLUE
                enableVibration(true)
            }
            notificationManager.createNotificationChannel(channel)
        }

        val intent = Intent(this, MainActivity::class.java).apply {
            // NEW_TASK is needed to start an activity from a service context. CLEAR_TOP removes
            // activities above an existing MainActivity, which then gets the intent through
            // onNewIntent or is recreated, depending on its launch mode.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("from_notification", true)
            putExtra("notification_title", title)
            putExtra("notification_body", body)
            putExtra("route_id", routeId)
            putExtra("student_id", studentId)
        }
        // Request code 0 gives every notification the same PendingIntent, and FLAG_UPDATE_CURRENT
        // replaces its extras with the latest message's route and student.
        val pendingIntent = PendingIntent.getActivity(
            this, 
            0,
            intent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // API 31+ demands an explicit mutability flag; the app can still replace the
                // extras of an immutable PendingIntent through UPDATE_CURRENT.
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
        )

        val builder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(NotificationIcons.smallIcon)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
            .setDefaults(NotificationCompat.DEFAULT_ALL)

        // The fixed id 1001 makes each new message replace the notification already shown instead
        // of adding another.
        notificationManager.notify(1001, builder.build())
    }

    @RequiresApi(Build.VERSION_CODES.N)
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // The receipt time is taken before any other work, so showing the notification does not
        // shift it.
        val currentTime = getFormattedTime()
        println("Received Notification  native sent time-  ${remoteMessage.sentTime}")
        Log.d("MyFcmService", "Message received in background!-> Data: ${remoteMessage.data}")

        val notificationData = remoteMessage.data
        // The notification payload wins over the data field, and an empty string is used when both
        // are missing; for example, data title X with notification title Y gives Y.
        val title = remoteMessage.notification?.title ?: notificationData["title"] ?: ""
        val body = remoteMessage.notification?.body ?: notificationData["body"] ?: ""
        val routeId = notificationData["routeId"] ?: ""
        val studentId = notificationData["studentId"] ?: ""
        val notificationTime = notificationData["timestamp"] ?: ""
        val messageId = remoteMessage.messageId ?: ""

        val messageSentTime= remoteMessage.sentTime
        
        // Show a localized notification
        val locale= getCurrentLocale()
        println("MyFcmService native locale $locale")
        // The raw title and body act as lookup keys. Only the localized pair is displayed, while
        // both logs below keep the raw values.
        val notifyData= getLocalizedText(locale,title,body)
        showNotification(notifyData.first, notifyData.second, routeId, studentId)
        

        // Launch coroutine for logging

        CoroutineScope(Dispatchers.IO).launch {
            try {
                logNotificationReceived(title,body,routeId,studentId,currentTime,getFormattedTime(messageSentTime),notificationTime)
                sendLogToGoogleSheet(
                    eventName = "Notification Received",
                    title = title,
                    body = body,
                    routeId = routeId,
                    studentId = studentId,
                    currentTime = currentTime,
                    messageSentTime = getFormattedTime(messageSentTime),
                    messageId = messageId,
                    serverTime = notificationTime
                 )
            } catch (e: Exception) {
                // This catches exceptions thrown while building the event or the request; HTTP
                // failures after enqueue appear only in LogCallback.
                Log.d("MyFcmService", "Received Notification->  Error logging notification:->  ${e}")
            }
        }
    }
}
