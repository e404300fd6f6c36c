/*
 * Bridges service events to Flutter event streams. A kind 0 handler joins the shared sink list
 * that notify fans out to. A kind 1 handler registers with VpnStateHolder and gets the current
 * state at once, so a new listener need not wait for a change. States go out as maps of status
 * label, message and start time. onCancel undoes both registrations, since removing an absent item
 * does nothing.
 */
package unnamed

import io.flutter.plugin.common.EventChannel
import java.util.concurrent.CopyOnWriteArrayList

/** Kind 0 streams the core's notifications that the service receives, kind 1 the service state. */
class SimpleStreamHandler(private val kind: Int) : EventChannel.StreamHandler {
    private var sink: EventChannel.EventSink? = null
    private val listener: (VpnState) -> Unit = {
        sink?.success(mapOf("status" to it.state.label, "message" to it.message, "startedAt" to it.startedAt))
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        sink = events
        if (kind == 0) {
            sinks += events
        } else {
            // The listener is one instance per handler, so addIfAbsent keeps a repeated onListen
            // from registering it twice.
            VpnStateHolder.listeners.addIfAbsent(listener)
            listener(VpnStateHolder.current)
        }
    }

    override fun onCancel(arguments: Any?) {
        sinks.remove(sink)
        sink = null
        VpnStateHolder.listeners.remove(listener)
    }

    companion object {
        private val sinks = CopyOnWriteArrayList<EventChannel.EventSink>()

        /** Sends a core notification to the listeners of `notifications`, on the main thread. */
        @JvmStatic fun notify(notification: Map<String, Any?>) {
            VpnStateHolder.mainHandler.post { sinks.forEach { it.success(notification) } }
        }
    }
}
