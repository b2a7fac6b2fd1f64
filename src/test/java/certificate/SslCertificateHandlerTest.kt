/*
 * Drives SslCertificateHandler through its ReplyHandler entry, with one variant number per
 * SslCertificate call, and checks the list each reply carries. Successful calls answer a
 * one-element list, and failures answer code, text and details. A message that is not a list
 * throws out of handle instead of replying.
 */
package certificate

import android.net.http.SslCertificate
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SslCertificateHandlerTest {

    /**
     * Captures the value the handler passes to its Reply; the cast throws if handle never replied,
     * since answer then stays null.
     */
    private fun call(variant: Int, message: Any?): List<*> {
        var answer: Any? = null
        SslCertificateHandler(SslCertificateApi(), variant).handle(message) { answer = it }
        return answer as List<*>
    }

    @Test
    fun eachVariantAnswersItsValue() {
        val certificate = SslCertificate("CN=to", "CN=by", Date(1000), Date(2000))
        assertEquals("CN=by", (call(0, listOf(certificate)).single() as SslCertificate.DName).dName)
        assertEquals("CN=to", (call(1, listOf(certificate)).single() as SslCertificate.DName).dName)
        // Dates come back as epoch milliseconds, so the not-after Date(2000) gives 2000L; variant
        // 4 answers null because this certificate was built from strings, without an
        // X509Certificate.
        assertEquals(listOf(2000L), call(2, listOf(certificate)))
        assertEquals(listOf(1000L), call(3, listOf(certificate)))
        assertEquals(listOf(null), call(4, listOf(certificate)))
    }

    @Test
    fun failuresAnswerCodeTextAndDetails() {
        val proxyFailure = object : SslCertificate("CN=to", "CN=by", Date(), Date()) {
            override fun getIssuedBy(): DName = throw ProxyException("code", "text", "details")
        }
        // A ProxyException's own code, text and details pass through unchanged.
        assertEquals(listOf("code", "text", "details"), call(0, listOf(proxyFailure)))
        val otherFailure = object : SslCertificate("CN=to", "CN=by", Date(), Date()) {
            override fun getIssuedTo(): DName = throw IllegalStateException("broken")
        }
        val answer = call(1, listOf(otherFailure))
        // Any other exception answers its simple class name, then its toString, then a string
        // opening with the cause and stack trace.
        assertEquals(listOf("IllegalStateException", "java.lang.IllegalStateException: broken"), answer.take(2))
        assertTrue((answer[2] as String).startsWith("Cause: null, Stacktrace: java.lang.IllegalStateException: broken"))
    }

    @Test
    fun aMessageThatIsNotAListThrowsOutOfHandle() {
        assertThrows(ClassCastException::class.java) { call(0, "not a list") }
    }
}
