/*
 * Robolectric tests of the push path through RunApp's helpers. A delivered push must give a
 * localized notification whose tap intent opens MainActivity, plus an analytics event and a post
 * to the log sheet. A tap, whether on a running activity or on a new one, must be logged and sent
 * to Dart. The Firebase and Flutter stubs write to Logcat, so most checks read ShadowLog by tag,
 * and each test stores its settings before delivering.
 */
package com.example.stms_parent

import android.app.Notification
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class StmsParentTest {
    /**
     * Data-only pick push: its title and body are keys rather than text, and the app shows
     * localized text for them. Other tests derive their variants from it by string replacement.
     */
    private val pick = """{"data":{"title":"TITLE_NOTE_PICK","body":"BODY_NOTE_PICK","routeId":"R7","studentId":"S42",
        "timestamp":"07:30"},"sentTime":1797406200000,"messageId":"m-1"}"""
    /**
     * Port 1 on the loopback address, where the log post fails, as the last test checks.
     */
    private val nowhere = "http://127.0.0.1:1/exec"

    /**
     * The messages logged under the tag since the last ShadowLog reset, in order.
     */
    private fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }
    private fun shown(push: String) = shown(deliver(JSONObject(push)))

    @Test
    fun pushShowsLocalizedNotificationThatOpensMainActivity() {
        settings("ar", nowhere)
        val notification = deliver(JSONObject(pick))
        assertEquals("vts_parent_channel", notification.channelId)
        // The Arabic strings show that the stored ar setting chose the text for TITLE_NOTE_PICK
        // and BODY_NOTE_PICK.
        assertEquals("اختر الإخطار", notification.extras.getCharSequence(Notification.EXTRA_TITLE))
        assertEquals("لقد تم اختيار طفلك.", notification.extras.getCharSequence(Notification.EXTRA_TEXT))
        // savedIntent is the intent the PendingIntent holds, read without sending it; routeId and
        // studentId come back as the route_id and student_id extras.
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals(listOf(true, "R7", "S42"),
            listOf(tap.getBooleanExtra("from_notification", false), tap.getStringExtra("route_id"), tap.getStringExtra("student_id")))
    }

    @Test
    fun pushIsRecordedInAnalyticsAndPostedToTheLogSheet() = MockWebServer().use { server ->
        server.enqueue(MockResponse().setBody("""{"row":2}"""))
        settings("nl", server.url("/exec").toString())
        deliver(JSONObject(pick))
        // takeRequest returns null after 10 s without a request, and the !! then fails the test.
        val log = JSONObject(server.takeRequest(10, TimeUnit.SECONDS)!!.body.readUtf8())
        assertEquals(1, server.requestCount)
        // Each field maps from the push: messageId from messageId, serverTime from the data
        // timestamp, and language from the stored setting.
        assertEquals(listOf("Notification Received", "TITLE_NOTE_PICK", "R7", "S42", "m-1", "07:30", "nl"),
            listOf("eventName", "title", "routeId", "studentId", "messageId", "serverTime", "language").map { log.getString(it) })
        // The sheet's reply body and HTTP 200 appear in the log entry, which shows the app read
        // the answer.
        assertTrue(logs("LogToGoogleSheet").any { "{\"row\":2}, Success: true, Code: 200" in it })
        assertTrue(logs("FirebaseAnalytics").any {
            it.startsWith("notification_received_in_android ") && "notification_title=TITLE_NOTE_PICK" in it &&
                "route_id=R7" in it && "student_id=S42" in it && "serverTime=07:30" in it
        })
    }

    @Test
    fun tapLogsOpeningAndCallsDartOnlyWhenFromNotification() {
        settings(null, nowhere)
        val notification = deliver(JSONObject(pick))
        // With no language stored, Dart gets the English text and the ids, flagged as coming from
        // a notification.
        val tapped = "com.example.notification onNotificationTap " +
            "{title=Pick Notification, body=Your child has been picked., routeId=R7, studentId=S42, isFromNotification=true}"
        val handled = {
            logs("FlutterChannel") == listOf(tapped) && logs("FirebaseAnalytics").count { it.startsWith("notification_opened ") } == 1
        }

        val running = Robolectric.buildActivity(MainActivity::class.java).setup()
        // A launch without a tap intent must send nothing to Dart and log no opening.
        assertEquals(listOf<String>(), logs("FlutterChannel") + logs("FirebaseAnalytics").filter { it.startsWith("notification_opened") })
        running.newIntent(tap(notification))
        assertTrue(handled())

        // Clearing the logs lets the same check cover a cold start with the tap intent after the
        // newIntent case.
        ShadowLog.reset()
        Robolectric.buildActivity(MainActivity::class.java, tap(notification)).setup()
        assertTrue(handled())
    }

    @Test
    fun languageIsArabicDutchOrElseEnglish() {
        settings("nl", nowhere)
        // Dutch has its own pick title; fr, which the app does not translate, and no language both
        // give English.
        assertEquals("Verwachte tijd / Uw kind is uitgekozen.", shown(pick))
        settings("fr", nowhere)
        assertEquals("Pick Notification / Your child has been picked.", shown(pick))
        settings(null, nowhere)
        assertEquals("Pick Notification / Your child has been picked.", shown(pick))
    }

    @Test
    fun notificationPayloadWinsAndUnknownOrMissingFieldsFallBack() {
        settings("en", nowhere)
        // A notification payload with the drop keys wins over the data fields' pick keys.
        assertEquals("Drop Notification / Your child has been dropped.",
            shown(pick.replace("{\"data\"", "{\"notification\":{\"title\":\"TITLE_NOTE_DROP\",\"body\":\"BODY_NOTE_DROP\"},\"data\"")))
        // An unknown key gives the drop cancel text rather than failing.
        assertEquals("Drop Cancel Notification / Your child drop has been cancel.", shown(pick.replace("NOTE_PICK", "NOTE_OTHER")))
        // An empty push still gets the fallback title, and its tap ids are empty strings, not
        // null.
        val empty = deliver(JSONObject("{}"))
        assertEquals("Drop Cancel Notification", empty.extras.getCharSequence(Notification.EXTRA_TITLE))
        val tap = shadowOf(empty.contentIntent).savedIntent
        assertEquals(listOf("", ""), listOf(tap.getStringExtra("route_id"), tap.getStringExtra("student_id")))
    }

    @Test
    fun failedLogPostIsLoggedAndTheNotificationStillShows() {
        settings("en", nowhere)
        // The post to port 1 fails, yet the notification still shows its text and exactly one
        // failure is logged.
        assertEquals("Pick Notification / Your child has been picked.", shown(pick))
        assertEquals(listOf("Failed to send log"), logs("LogToGoogleSheet"))
    }
}
