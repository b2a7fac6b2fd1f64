/*
 * Runs the app's real jobs once under Robolectric, driven by -D system properties, and prints what
 * they produce. A cert path first sends the five SslCertificate calls through
 * SslCertificateHandler. A token is then passed to onNewToken and read back from TokenStore. Any
 * data keys are built into one RemoteMessage for onMessageReceived, and each posted notification's
 * channel, texts and tap target are printed, and drawn to a PNG when png is set. Each step runs
 * only when its properties are set.
 */
package com.ixletia.sarauser

import android.app.NotificationManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.http.SslCertificate
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import certificate.SslCertificateApi
import certificate.SslCertificateHandler
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import tokens.TokenStore

/**
 * The start: runs the app's jobs under Robolectric, which is the Android host here. Its input comes
 * as -D options (see README): cert, token, the data keys title, body, image, logo and time,
 * notification (adds a notification part) and png (where the posted view is drawn).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {

    @Test
    fun run() {
        System.getProperty("cert")?.let { sendCertificateCalls(it) }
        // The service is set up even without message input, so a token alone still reaches
        // onNewToken.
        val service = Robolectric.setupService(OtcMessagingService::class.java)
        System.getProperty("token")?.let {
            service.onNewToken(it)
            println("token store holds: ${TokenStore.instance?.token}")
        }
        val data = listOf("title", "body", "image", "logo", "time")
            .mapNotNull { key -> System.getProperty(key)?.let { key to it } }
        val notification = System.getProperty("notification")
        // With no data keys and no notification part there is nothing to deliver, so the run ends
        // without printing anything about posting.
        if (data.isEmpty() && notification == null) return
        val message = RemoteMessage.Builder("start@fcm.googleapis.com")
        data.forEach { (key, value) -> message.addData(key, value) }
        // FCM's own keys for a message with a notification part
        if (notification != null) message.addData("gcm.n.e", "1").addData("gcm.n.title", notification)
        service.onMessageReceived(message.build())
        printPosted(System.getProperty("png"))
    }

    /** Sends each of the five SslCertificate calls as the message channel would, a list holding the certificate. */
    private fun sendCertificateCalls(pemPath: String) {
        // CertificateFactory reads the first certificate in the file, whether PEM or DER; an
        // unreadable file throws out of run.
        val x509 = File(pemPath).inputStream().use {
            CertificateFactory.getInstance("X.509").generateCertificate(it) as X509Certificate
        }
        val calls = listOf("issuedBy", "issuedTo", "validNotAfterDate", "validNotBeforeDate", "x509Certificate")
        // The list index doubles as the variant number, so the order of the names must match the
        // handler's variants 0 to 4, the order the handler test checks.
        calls.forEachIndexed { variant, call ->
            SslCertificateHandler(SslCertificateApi(), variant).handle(listOf(SslCertificate(x509))) { reply ->
                val shown = (reply as List<*>).map {
                    when (it) {
                        is SslCertificate.DName -> it.dName
                        is X509Certificate -> "X509Certificate(subject=${it.subjectX500Principal}, serial=${it.serialNumber})"
                        else -> it
                    }
                }
                println("$call: $shown")
            }
        }
    }

    private fun printPosted(pngPath: String?) {
        val context = RuntimeEnvironment.getApplication()
        // Lists every notification posted in this run; a message without a title or with a
        // notification part leaves this list empty.
        val posted = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
        if (posted.isEmpty()) println("nothing posted")
        for (notification in posted) {
            println("channel: ${notification.channelId}")
            val view = notification.contentView.apply(context, FrameLayout(context))
            for (name in listOf("nm_title", "nm_body", "nm_time")) {
                val id = context.resources.getIdentifier(name, "id", context.packageName)
                println("$name: ${view.findViewById<TextView>(id)?.text}")
            }
            println("tap opens: ${shadowOf(notification.contentIntent).savedIntent.component?.className}")
            if (pngPath != null) {
                // Drawn 720 px wide on a white card, as the notification shade shows it
                val width = 720
                // The width is exact but the height is unspecified, so the layout picks its own
                // height, and the bitmap and layout then use that height.
                view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
                view.layout(0, 0, width, view.measuredHeight)
                val bitmap = Bitmap.createBitmap(width, view.measuredHeight, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                // The bitmap is filled white before drawing, so the PNG shows the card behind the
                // view.
                canvas.drawColor(Color.WHITE)
                view.draw(canvas)
                File(pngPath).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("drawn to $pngPath")
            }
        }
    }
}
