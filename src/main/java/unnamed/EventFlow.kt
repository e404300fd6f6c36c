/*
 * Delegates every Channel member to one conflated channel, so unread wake-ups collapse into the
 * latest one.
 */
package unnamed

import kotlinx.coroutines.channels.Channel

/** A conflated channel of wake-ups whose send, [emit], never suspends, so Java can call it. */
class EventFlow : Channel<Any> by Channel(Channel.CONFLATED) {
    fun emit(value: Any) {
        trySend(value)
    }
}
