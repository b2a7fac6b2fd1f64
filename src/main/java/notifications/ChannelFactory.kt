/*
 * Builds the notification channel on which OtcMessagingService posts its notifications, with high
 * importance.
 */
package notifications

import android.app.NotificationChannel
import android.app.NotificationManager

object ChannelFactory {
    /** The channel that OtcMessagingService posts on; high importance, as the notifications use PRIORITY_MAX. */
    fun createChannel(): NotificationChannel =
        NotificationChannel("otc_channel", "OTC", NotificationManager.IMPORTANCE_HIGH)
}
