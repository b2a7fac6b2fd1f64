/*
 * Receives push messages, shows a custom-layout notification for data-only payloads, and saves
 * refreshed push tokens. onMessageReceived drops messages that carry a notification block or lack
 * a title, then passes the data map to showNotification. showNotification builds a 160-pixel
 * circular icon, trying a downloaded image, then a bundled drawable, then a drawn placeholder. It
 * fills a RemoteViews layout looked up by name, creates the channel on Android O and above, and
 * posts the notification under a seconds-based ID. The companion's circularCrop does the center
 * crop, scaling and circle masking for both image sources.
 */
package com.ixletia.sarauser

import androidx.core.app.NotificationCompat
import com.dexterous.flutterlocalnotifications.b_2
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import notifications.ChannelFactory
import tokens.TokenStore
import android.app.NotificationManager
import android.app.PendingIntent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.Typeface
import android.os.Build
import android.widget.RemoteViews
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class OtcMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        val data: Map<String, String> = message.data

        // If it's already a system "notification" message, do nothing here.
        if (message.notification != null) return

        // Only act on data-only payloads that include a title
        val title = data["title"]
        // A missing or empty title drops the message without any notification.
        if (title.isNullOrEmpty()) return

        // Any Exception from showNotification is swallowed here, so a failed build or post simply
        // shows nothing.
        try {
            showNotification(data)
        } catch (_: Exception) {
        }
    }

    override fun onNewToken(token: String) {
        // The shared TokenStore is created lazily the first time a token arrives, then the token
        // is saved to it.
        if (TokenStore.instance == null) TokenStore.instance = TokenStore()
        TokenStore.instance?.save(token)
    }

    fun showNotification(data: Map<String, String>) {
        val title = data["title"] ?: ""
        val body = data["body"] ?: ""
        // The image key takes precedence over logo. If both are absent the URL is empty, which
        // skips the download entirely.
        val iconUrl = data["image"] ?: data["logo"] ?: ""
        var time = data["time"]

        if (time.isNullOrBlank()) {
            // Without a time field, the current time is formatted as a 12-hour clock in the US
            // locale. For example, 14:05 becomes "02:05 PM".
            time = SimpleDateFormat("hh:mm a", Locale.US).format(Date())
        }

        // Download icon image (or fall back to the logo)
        var iconBitmap: Bitmap? = if (iconUrl.isNotBlank()) {
            try {
                // The download runs synchronously on the calling thread with 8-second connect and
                // read timeouts. A thrown exception yields null, as does a response decodeStream
                // cannot decode, and either case leads to the fallback chain.
                val conn = URL(iconUrl).openConnection() as HttpURLConnection
                conn.connectTimeout = 8000
                conn.readTimeout = 8000
                conn.inputStream.use { BitmapFactory.decodeStream(it) }
            } catch (e: Exception) {
                null
            }
        } else null

        // circularCrop passes null through, so a failed download stays null here.
        iconBitmap = circularCrop(iconBitmap)

        // Fallback to app logo if iconBitmap is null
        if (iconBitmap == null) {
            // getIdentifier returns 0 when no drawable has that name, so the decode is skipped and
            // rawLogo stays null.
            val resId = resources.getIdentifier("sara_logo", "drawable", packageName)
            var rawLogo: Bitmap? = null
            if (resId != 0) {
                try {
                    rawLogo = BitmapFactory.decodeResource(resources, resId)
                } catch (_: Exception) {
                    // ignore, will use yellow + "Logo" fallback below
                }
            }
            iconBitmap = circularCrop(rawLogo)
            // Final fallback: yellow circle with text "Logo"
            if (iconBitmap == null) {
                // This uses the same 160 size as circularCrop's target, so all three icon sources
                // end up with equal dimensions.
                val size = 160
                val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bmp)

                val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = Color.parseColor("#FDB913")
                }
                canvas.drawCircle(size / 2f, size / 2f, size / 2f, circlePaint)

                val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = Color.BLACK
                    textSize = size * 0.30f
                    textAlign = Paint.Align.CENTER
                    typeface = Typeface.DEFAULT_BOLD
                }
                val x = size / 2f
                // drawText places the baseline at y. Text size is 160 × 0.30 = 48, so y = 80 + 16
                // = 96, which roughly centers the glyphs vertically.
                val y = size / 2f + textPaint.textSize / 3f
                canvas.drawText("Logo", x, y, textPaint)

                iconBitmap = bmp
            }
        }

        // Inflate the custom layout
        val layoutId = resources.getIdentifier("notification_market", "layout", packageName)
        val remoteViews = RemoteViews(packageName, layoutId).apply {
            setImageViewBitmap(resources.getIdentifier("nm_logo", "id", packageName), iconBitmap)
            setTextViewText(resources.getIdentifier("nm_title", "id", packageName), title)
            setTextViewText(resources.getIdentifier("nm_body", "id", packageName), body)
            setTextViewText(resources.getIdentifier("nm_time", "id", packageName), time)
        }

        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from API 26. Recreating a channel with an existing ID does not
        // duplicate it, so calling this on every message is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            b_2.B()
            nm.createNotificationChannel(ChannelFactory.createChannel())
        }

        // Tap opens app
        val contentPI = PendingIntent.getActivity(
            this, 0,
            packageManager.getLaunchIntentForPackage(packageName),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(this, "otc_channel")
            .setSmallIcon(applicationInfo.icon) // App launcher icon
            .setCustomContentView(remoteViews)
            .setCustomBigContentView(remoteViews)
            .setStyle(NotificationCompat.DecoratedCustomViewStyle())
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .setContentIntent(contentPI)

        // The ID is Unix seconds truncated to Int, so two messages arriving within the same second
        // share an ID and the later one replaces the earlier.
        nm.notify((System.currentTimeMillis() / 1000).toInt(), builder.build())
    }


    companion object {
        @JvmStatic
        fun circularCrop(src: Bitmap?): Bitmap? {
            if (src == null) return null
            // Center-crops to the shorter side. For example, a 300x200 source gives size 200 with
            // an x offset of 50 and a y offset of 0.
            val size = minOf(src.width, src.height)
            val square = Bitmap.createBitmap(
                src,
                (src.width - size) / 2,
                (src.height - size) / 2,
                size,
                size
            )

            val targetSize = 160 // Size for the logo image
            // The square is always scaled, with filtering, to 160x160 whatever its source size, so
            // small images are upscaled.
            val scaledSquare = Bitmap.createScaledBitmap(square, targetSize, targetSize, true)

            val output = Bitmap.createBitmap(targetSize, targetSize, Bitmap.Config.ARGB_8888)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                // The shader bitmap matches the output exactly, so CLAMP never stretches edges.
                // Drawing a full-radius circle with it leaves the corners outside the circle
                // transparent.
                shader = BitmapShader(scaledSquare, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            }
            val radius = targetSize / 2f
            Canvas(output).drawCircle(radius, radius, radius, paint)
            return output
        }
    }

}
