package certificate

/** The SslCertificate proxy API that each [SslCertificateHandler] answers for. */
open class SslCertificateApi
