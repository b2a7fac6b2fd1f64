/*
 * Feeds FCM data messages to OtcMessagingService under Robolectric and inspects what it posts
 * through the shadowed NotificationManager. Each test builds a RemoteMessage and inflates the
 * posted custom content view to read its texts and logo by resource id name. The tests cover the
 * channel, the tap target, the time fallback, the image download and circular crop, the fallback
 * logo, the cases that post nothing, and token saving.
 */
package com.ixletia.sarauser

import android.app.Notification
import android.app.NotificationManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import tokens.TokenStore

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OtcMessagingServiceTest {
    private val context = RuntimeEnvironment.getApplication()
    private val service = Robolectric.setupService(OtcMessagingService::class.java)

    /**
     * Returns every notification the shadowed manager holds, so single() in the tests also asserts
     * that the message posted exactly one.
     */
    private fun deliver(vararg data: Pair<String, String>): List<Notification> {
        val message = RemoteMessage.Builder("test@fcm.googleapis.com")
        data.forEach { (key, value) -> message.addData(key, value) }
        service.onMessageReceived(message.build())
        return shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
    }

    /**
     * Inflates the RemoteViews into a fresh FrameLayout and looks a child up by its id name; the
     * !! fails the test when the layout lacks that id.
     */
    private fun <T : View> Notification.view(name: String): T =
        contentView.apply(context, FrameLayout(context))
            .findViewById<T>(context.resources.getIdentifier(name, "id", context.packageName))!!

    private fun Notification.text(name: String) = view<TextView>(name).text.toString()

    private fun Notification.logo() = (view<ImageView>("nm_logo").drawable as BitmapDrawable).bitmap

    @Test
    fun dataMessagePostsItsTextsOnTheChannel() {
        val posted = deliver("title" to "Gold", "body" to "Up 2%", "time" to "09:30 AM").single()
        assertEquals("otc_channel", posted.channelId)
        assertEquals(listOf("Gold", "Up 2%", "09:30 AM"), listOf("nm_title", "nm_body", "nm_time").map { posted.text(it) })
        assertEquals(
            "io.flutter.embedding.android.FlutterActivity",
            shadowOf(posted.contentIntent).savedIntent.component?.className
        )
    }

    @Test
    fun missingTimeShowsTheCurrentTimeIn12HourForm() {
        assertTrue(deliver("title" to "Gold").single().text("nm_time").matches(Regex("\\d\\d:\\d\\d (AM|PM)")))
    }

    @Test
    fun imageIsDownloadedAndCutToACentredCircle() {
        // 300 x 200: red side bands, which the centred square cuts away, around green
        val source = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)
        source.eraseColor(Color.RED)
        // Columns 50 to 249 are green, so the centred 200 x 200 square of the 300 x 200 source is
        // all green, and the 50-pixel red bands on each side fall outside it.
        for (x in 50 until 250) for (y in 0 until 200) source.setPixel(x, y, Color.GREEN)
        val png = ByteArrayOutputStream().also { source.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // Port 0 lets the system pick a free port, which is read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/logo.png") { it.sendResponseHeaders(200, png.size.toLong()); it.responseBody.use { body -> body.write(png) } }
        server.start()
        try {
            val url = "http://127.0.0.1:${server.address.port}"
            // No context serves /missing.png, so the logo download fails and the green that is
            // shown must come from image.
            val logo = deliver("title" to "Gold", "image" to "$url/logo.png", "logo" to "$url/missing.png").single().logo()
            // The crop is scaled to 160 px; the pixel at (2, 80), on the left edge at mid-height,
            // is still inside the circle, while the corner (0, 0) lies outside it and is
            // transparent.
            assertEquals(160, logo.width)
            assertEquals(Color.GREEN, logo.getPixel(2, 80))
            assertEquals(Color.TRANSPARENT, logo.getPixel(0, 0))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun failedDownloadFallsBackToTheAppLogo() {
        // The connection to port 1 is expected to fail, so no downloaded picture is available.
        val logo = deliver("title" to "Gold", "logo" to "http://127.0.0.1:1/logo.png").single().logo()
        // The centre pixel then shows the colour of the app's built-in logo.
        assertEquals(Color.rgb(0x15, 0x65, 0xC0), logo.getPixel(80, 80))
    }

    @Test
    fun messagesWithoutTitleOrWithANotificationPartPostNothing() {
        assertTrue(deliver("body" to "no title").isEmpty())
        // gcm.n.e set to 1 marks a notification part, and the service posts nothing for it even
        // though title data is present.
        assertTrue(deliver("title" to "Gold", "gcm.n.e" to "1", "gcm.n.title" to "Gold").isEmpty())
    }

    @Test
    fun newTokenIsKeptAndALaterOneReplacesIt() {
        service.onNewToken("first")
        service.onNewToken("second")
        assertEquals("second", TokenStore.instance?.token)
    }
}
