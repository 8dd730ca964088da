/*
 * Hosts the Flutter UI and forwards notification taps to it. Engine configuration, creation and
 * new-intent delivery all pass their intent to handleNotificationIntent. That method acts only
 * when the from_notification extra is true: it logs a notification_opened analytics event and
 * sends the extras to Dart as onNotificationTap. Removing the extra means whichever call runs
 * first consumes a launch intent.
 */
package com.example.stms_parent

import android.content.Intent
import android.os.Build
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainActivity : FlutterActivity() {
    /**
     * Must equal the channel name the Dart side listens on; a new MethodChannel is built from it
     * on each tap.
     */
    val channelName = "com.example.notification"

    fun formatCurrentTime(): String {
        // Uses a 12-hour clock with an AM/PM marker in the default locale, so 14:05:09 becomes
        // 02:05:09 PM after the date part.
        return SimpleDateFormat("yyyy-MM-dd hh:mm:ss a", Locale.getDefault()).format(Date())
    }

    fun handleNotificationIntent(intent: Intent?) {
        if (intent != null && intent.getBooleanExtra("from_notification", false)) {
            // Cleared so that a launch intent, which configureFlutterEngine and onCreate both see,
            // is handled once.
            intent.removeExtra("from_notification")
            // Missing extras become empty strings, so neither the map nor the analytics bundle
            // ever holds null.
            val title = intent.getStringExtra("notification_title") ?: ""
            val body = intent.getStringExtra("notification_body") ?: ""
            val routeId = intent.getStringExtra("route_id") ?: ""
            val studentId = intent.getStringExtra("student_id") ?: ""

            // Log notification opening to Firebase Analytics
            logNotificationOpened(title, body, routeId, studentId)

            val notificationData = mapOf(
                "title" to title,
                "body" to body,
                "routeId" to routeId,
                "studentId" to studentId,
                "isFromNotification" to true
            )

            // If no engine is attached yet, the chain yields null and the tap is dropped; the
            // extra is already removed, so the tap is not retried.
            flutterEngine?.dartExecutor?.binaryMessenger?.let { messenger ->
                MethodChannel(messenger, channelName)
                    .invokeMethod("onNotificationTap", notificationData)
            }
        }
    }

    fun logNotificationOpened(title: String, body: String, routeId: String, studentId: String) {
        val firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        val bundle = Bundle().apply {
            putString("notification_title", title)
            putString("notification_body", body)
            putString("route_id", routeId)
            putString("student_id", studentId)
            putString("opened_time", formatCurrentTime())
            putString("device_model", Build.MODEL)
            putString("os_version", Build.VERSION.RELEASE)
            putString("source", "native_android")
        }

        firebaseAnalytics.logEvent("notification_opened", bundle)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // Handle a notification tap that started the activity
        handleNotificationIntent(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Handle intent when app is opened from a notification, unless configureFlutterEngine already has
        handleNotificationIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Handle intent delivered to the running activity by a notification click
        handleNotificationIntent(intent)
    }
}
