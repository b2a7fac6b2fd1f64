/*
 * Holds one token string; save overwrites it, and the shared instance starts null.
 */
package tokens

/** Keeps the latest FCM token; a new one replaces the one before. */
class TokenStore {
    var token: String? = null
        private set

    fun save(token: String) {
        this.token = token
    }

    companion object {
        var instance: TokenStore? = null
    }
}
