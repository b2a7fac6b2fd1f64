/*
 * Defines how a handler receives one channel message and answers it.
 */
package channel

import reply.Reply

/** Answers one message that arrives on a message channel, through the [Reply] that the channel hands in. */
interface ReplyHandler<T> {
    fun handle(message: Any?, reply: Reply<T>)
}
