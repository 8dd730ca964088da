// Stand-in for Firebase Cloud Messaging's message: its data fields, notification payload, sent time
// and id.
package com.google.firebase.messaging

/**
 * Its Notification keeps only title and body.
 */
class RemoteMessage(
    val data: Map<String, String>,
    val notification: Notification?,
    val sentTime: Long,
    val messageId: String?
) {
    class Notification(val title: String?, val body: String?)
}
