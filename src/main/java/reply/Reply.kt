/*
 * Defines the single-method callback that carries a handler's answer back.
 */
package reply

/** The callback that a message channel hands to its handler: sends one value back to the caller. */
fun interface Reply<T> {
    fun reply(value: T)
}
