package certificate

/** An error that a proxy call answers with its own code, text and details. */
class ProxyException(val code: String, val text: String?, val details: Any?) : RuntimeException(text)
