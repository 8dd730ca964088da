/*
 * Holds the drawable resource id used as notifications' small icon.
 */
package h2

import com.example.stms_parent.R

object NotificationIcons {
    /** The notification's small icon: a mask, so only its shape shows. */
    val smallIcon = R.drawable.ic_notification
}
