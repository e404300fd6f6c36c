/*
 * Bridges a Flutter event channel to one core command session picked by kind. onListen stops any
 * earlier session, points the shared EventBuffer at the new sink, and starts a session whose
 * callbacks turn core data into maps pushed through that buffer. onCancel detaches the sink, then
 * stops and forgets the session. Each callback batch becomes one map, so Dart receives a whole
 * batch per event.
 */
package unnamed

import com.lantatra.sing_box.core.CommandSession
import io.flutter.plugin.common.EventChannel
import io.nekohasekai.libbox.ConnectionEvents
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.LogIterator
import kotlinx.coroutines.CoroutineScope

/** Where a command session's events go: [buffer] sends them on the main thread. */
class PendingCall(@JvmField val buffer: EventBuffer)

/**
 * A core command streamed while the service runs. Kinds 0 to 5 are clash_mode, connections,
 * groups, logs, outbounds and stats.
 */
class ScopedStreamHandler(private val scope: CoroutineScope, private val kind: Int) : EventChannel.StreamHandler {
    private var session: CommandSession? = null
    private val buffer = EventBuffer()

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        // A listen without an earlier cancel still stops the old session before a new one opens.
        session?.stop()
        buffer.sink = events
        val call = PendingCall(buffer)
        session = when (kind) {
            0 -> object : CommandSession(Libbox.CommandClashMode, true) {
                // Kept from the last onModes so each later mode change can send the full list. It
                // stays null until onModes first arrives, and an absent current mode is sent as an
                // empty string.
                private var modes: List<String>? = null

                override fun onModes(modes: List<String>?, current: String?) {
                    this.modes = modes
                    onModeChanged(current.orEmpty())
                }

                override fun onModeChanged(mode: String) = buffer.push(mapOf("mode" to mode, "modes" to modes))
            }
            1 -> object : CommandSession(Libbox.CommandConnections, true) {
                override fun onConnectionEvents(events: ConnectionEvents?) {
                    val list = mutableListOf<Any?>()
                    // events!! throws if the core passes null; otherwise the iterator is drained
                    // fully before one map is pushed.
                    while (events!!.hasNext()) {
                        val event = events.next()
                        val connection = event.connection
                        list += mapOf(
                            "type" to event.type,
                            "id" to event.id,
                            "connection" to connection?.let {
                                mapOf(
                                    "id" to it.id, "inbound" to it.inbound, "inboundType" to it.inboundType,
                                    "source" to it.source, "destination" to it.destination, "outbound" to it.outbound,
                                    "chain" to IteratorUtils.toList(it.chain), "createdAt" to it.createdAt,
                                    "closedAt" to it.closedAt, "uplinkTotal" to it.uplinkTotal,
                                    "downlinkTotal" to it.downlinkTotal,
                                )
                            },
                        )
                    }
                    buffer.push(mapOf("reset" to events.reset, "events" to list))
                }
            }
            2 -> SingBoxListener(call)
            3 -> object : CommandSession(Libbox.CommandLog, true) {
                override fun onLogs(logs: LogIterator?) {
                    val list = mutableListOf<Any?>()
                    // Appended logs go out with reset false, and clearLogs with reset true and an
                    // empty list, so both shapes share the same keys.
                    while (logs!!.hasNext()) logs.next().let { list += mapOf("level" to it.level, "message" to it.message) }
                    buffer.push(mapOf("reset" to false, "logs" to list))
                }

                override fun clearLogs() = buffer.push(mapOf("reset" to true, "logs" to emptyList<Any?>()))
            }
            4 -> SingBoxListener(call, 0)
            else -> SingBoxListener(3, call)
        }.also { it.start(scope) }
    }

    override fun onCancel(arguments: Any?) {
        // The sink is cleared first, so events that callbacks post while the session stops are
        // dropped.
        buffer.sink = null
        session?.stop()
        session = null
    }
}
