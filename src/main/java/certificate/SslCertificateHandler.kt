/*
 * Answers one proxied SslCertificate query per handler instance: the variant fixed at construction
 * picks which field is read, and handle runs that branch for every incoming message. Each branch
 * takes the first element of the message list as the SslCertificate, reads one value and replies
 * with a one-element list holding it. A Throwable raised while reading is caught and sent back
 * instead as a three-element list. For a ProxyException that list is its code, text and details.
 * For anything else it is the simple class name, the toString text and one string combining the
 * cause with the stack trace.
 */
package certificate

import android.net.http.SslCertificate
import android.os.Build
import android.util.Log
import channel.ReplyHandler
import java.security.cert.X509Certificate
import reply.Reply

/**
 * Answers one SslCertificate proxy call, chosen by [variant].
 * Errors are sent back as a three-element list instead of the result.
 */
class SslCertificateHandler(val api: SslCertificateApi, val variant: Int) : ReplyHandler<Any?> {

    /**
     * Variants 0 to 3 read issuedBy, issuedTo, the not-after date and the not-before date. Any
     * other value, negative ones included, falls to the X.509 branch.
     */
    override fun handle(message: Any?, reply: Reply<Any?>) {
        when (variant) {
            0 -> {
                // The casts run before the try. A message that is not a list with an
                // SslCertificate first therefore throws out of handle instead of being wrapped as
                // an error reply.
                val argList = message as List<Any?>
                val sslCertificate = argList[0] as SslCertificate
                val wrapped: List<Any?> = try {
                    // Success is a one-element list, so it differs in length from the
                    // three-element error lists built in the catch.
                    listOf(sslCertificate.issuedBy)
                } catch (exception: Throwable) {
                    // A ProxyException's own code, text and details are passed through unchanged,
                    // in that order.
                    if (exception is ProxyException) {
                        listOf(exception.code, exception.text, exception.details)
                    } else {
                        // Other throwables are described by simple class name, for example
                        // "IllegalStateException", then toString, then cause and stack trace
                        // joined into one string.
                        listOf(
                            exception.javaClass.simpleName,
                            exception.toString(),
                            "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception)
                        )
                    }
                }
                reply.reply(wrapped)
            }
            1 -> {
                val argList = message as List<Any?>
                val sslCertificate = argList[0] as SslCertificate
                val wrapped: List<Any?> = try {
                    listOf(sslCertificate.issuedTo)
                } catch (exception: Throwable) {
                    if (exception is ProxyException) {
                        listOf(exception.code, exception.text, exception.details)
                    } else {
                        listOf(
                            exception.javaClass.simpleName,
                            exception.toString(),
                            "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception)
                        )
                    }
                }
                reply.reply(wrapped)
            }
            2 -> {
                val argList = message as List<Any?>
                val sslCertificate = argList[0] as SslCertificate
                val wrapped: List<Any?> = try {
                    // The Date is reduced to epoch milliseconds through getTime. The safe call
                    // keeps a null date as a null entry rather than throwing.
                    listOf(sslCertificate.validNotAfterDate?.time)
                } catch (exception: Throwable) {
                    if (exception is ProxyException) {
                        listOf(exception.code, exception.text, exception.details)
                    } else {
                        listOf(
                            exception.javaClass.simpleName,
                            exception.toString(),
                            "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception)
                        )
                    }
                }
                reply.reply(wrapped)
            }
            3 -> {
                val argList = message as List<Any?>
                val sslCertificate = argList[0] as SslCertificate
                val wrapped: List<Any?> = try {
                    listOf(sslCertificate.validNotBeforeDate?.time)
                } catch (exception: Throwable) {
                    if (exception is ProxyException) {
                        listOf(exception.code, exception.text, exception.details)
                    } else {
                        listOf(
                            exception.javaClass.simpleName,
                            exception.toString(),
                            "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception)
                        )
                    }
                }
                reply.reply(wrapped)
            }
            else -> {
                val argList = message as List<Any?>
                val sslCertificate = argList[0] as SslCertificate
                val wrapped: List<Any?> = try {
                    val x509Certificate: X509Certificate?
                    // getX509Certificate is only available from API 29
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // getX509Certificate exists only from API 29 (Q), so the platform
                        // certificate is returned only on Q and above.
                        x509Certificate = sslCertificate.x509Certificate
                    } else {
                        Log.d("SslCertificateProxyApi", "SslCertificate.getX509Certificate requires Build.VERSION_CODES.Q.")
                        // Below Q the reply is still success-shaped, a one-element list holding
                        // null, and a debug log records the reason.
                        x509Certificate = null
                    }
                    listOf(x509Certificate)
                } catch (exception: Throwable) {
                    if (exception is ProxyException) {
                        listOf(exception.code, exception.text, exception.details)
                    } else {
                        listOf(
                            exception.javaClass.simpleName,
                            exception.toString(),
                            "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception)
                        )
                    }
                }
                reply.reply(wrapped)
            }
        }
    }
}
