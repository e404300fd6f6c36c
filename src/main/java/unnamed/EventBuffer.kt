/*
 * Moves stream events onto the main thread. push wraps a value as a plain event, post queues any
 * SinkEvent on VpnStateHolder.mainHandler, and send, run there, picks success, error or end of
 * stream.
 */
package unnamed

import io.flutter.plugin.common.EventChannel.EventSink

/** A stream's events, sent in order on the main thread to the sink that listens when each arrives. */
class EventBuffer {
    @JvmField @Volatile var sink: EventSink? = null

    fun push(event: Any?) = post(SinkEvent(0, event))

    fun post(event: SinkEvent) {
        // The sink is read when the task runs, not when it is posted, so events still queued when
        // the sink is cleared are dropped.
        VpnStateHolder.mainHandler.post { sink?.let(event::send) }
    }
}

/** Kind 2 ends the stream of the buffer it carries, 4 is an error with its message, others an event. */
class SinkEvent(private val kind: Int, private val value: Any?) {
    fun send(sink: EventSink) = when (kind) {
        2 -> {
            // Nothing follows the end.
            (value as EventBuffer).sink = null
            sink.endOfStream()
        }
        4 -> sink.error("TEST_FAILED", value as String, null)
        else -> sink.success(value)
    }
}
