/*
 * Runs the app under Robolectric through helpers that StmsParentTest also uses. settings writes
 * the Flutter-side preferences, deliver starts the push service and waits for its log post, shown
 * formats a notification, and tap fires the notification's content intent. run keeps one
 * MainActivity across all pushes: the first tap creates it, and later taps reach it through
 * newIntent.
 */
package com.example.stms_parent

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import java.io.File

/**
 * Runs the app under Robolectric, doing Android's part: each push in -Dpushes starts the service
 * that the manifest declares, and its notification is tapped. Not picked up by the test run; the
 * README gives the command.
 */
@RunWith(RobolectricTestRunner::class)
class RunApp {
    @Test
    fun run() {
        // A missing -Dsheet throws IllegalArgumentException with that message before any push
        // runs; an absent -Dlanguage stores no language.
        settings(System.getProperty("language"), requireNotNull(System.getProperty("sheet")) { "-Dsheet=URL is needed" })
        var activity: ActivityController<MainActivity>? = null
        // Reads the file named by -Dpushes, or pushes.jsonl by default, and skips blank lines;
        // every other line must be one JSON object.
        File(System.getProperty("pushes", "pushes.jsonl")).readLines().filter { it.isNotBlank() }.forEach {
            val notification = deliver(JSONObject(it))
            println("Notification on ${notification.channelId}: ${shown(notification)}")
            val tap = tap(notification)
            activity = activity?.newIntent(tap) ?: Robolectric.buildActivity(MainActivity::class.java, tap).setup()
        }
    }
}

/** Stores the language and the log endpoint where the Flutter side stores its settings. */
fun settings(language: String?, logSheetUrl: String) = RuntimeEnvironment.getApplication()
    .getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
    .putString("flutter.languageCode", language).putString("flutter.logSheetUrl", logSheetUrl).commit()

/**
 * Starts the service that the manifest declares for pushes with [push] (an optional notification
 * title and body, data fields, sentTime, messageId) and waits until its log post is answered or has
 * failed. Returns the notification posted.
 */
fun deliver(push: JSONObject): Notification {
    val app = RuntimeEnvironment.getApplication()
    // The action and package make resolveService find the service in the app's own manifest.
    // optLong gives sentTime 0 and optString gives a null messageId when the push lacks them.
    val intent = Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName)
        .putExtra("sentTime", push.optLong("sentTime")).putExtra("messageId", push.optString("messageId", null))
    // Notification fields go in as notification.title and notification.body, the keys the
    // messaging stub reads back; data fields keep their own names.
    push.optJSONObject("notification")?.let { n -> n.keys().forEach { intent.putExtra("notification.$it", n.getString(it)) } }
    push.optJSONObject("data")?.let { data -> data.keys().forEach { intent.putExtra(it, data.getString(it)) } }
    val posts = ShadowLog.getLogsForTag("LogToGoogleSheet").size
    val service = Class.forName(app.packageManager.resolveService(intent, 0)!!.serviceInfo.name)
    // create followed by startCommand(0, 1) runs onStartCommand, which hands the message to the
    // service.
    Robolectric.buildService(service.asSubclass(Service::class.java), intent).create().startCommand(0, 1)
    // Polls every 20 ms for up to 10 s, until a LogToGoogleSheet entry beyond the count taken
    // before the start appears. A timeout is not an error: the last posted notification is still
    // returned.
    val end = System.currentTimeMillis() + 10_000
    while (ShadowLog.getLogsForTag("LogToGoogleSheet").size == posts && System.currentTimeMillis() < end) Thread.sleep(20)
    // last() throws NoSuchElementException when no notification was posted.
    return shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.last()
}

/** The notification's title and text, as "title / text". */
fun shown(notification: Notification) = notification.extras.let {
    "${it.getCharSequence(Notification.EXTRA_TITLE)} / ${it.getCharSequence(Notification.EXTRA_TEXT)}"
}

/**
 * Sends the notification's content intent as the launcher does; returns the intent that starts the
 * activity, a copy as Android delivers it, not the one that the PendingIntent keeps.
 */
fun tap(notification: Notification): Intent {
    notification.contentIntent.send()
    // nextStartedActivity takes the start that send recorded off Robolectric's queue, so each tap
    // yields its own intent.
    return Intent(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
}
