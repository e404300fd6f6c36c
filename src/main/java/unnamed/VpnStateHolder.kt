/*
 * Publishes the service state. update changes current under a lock and posts the new value to the
 * listeners on the main thread. StateTimestamp is one such change.
 */
package unnamed

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList

/**
 * One published service state: the state, its message, the start time while Started, and a
 * generation that grows with each start so that command sessions see a restart.
 */
data class VpnState(
    @JvmField val state: ConnectionState = ConnectionState.Stopped,
    @JvmField val message: String? = null,
    @JvmField val startedAt: Long = 0L,
    @JvmField val generation: Long = 0L,
)

/** The process-wide service state and its listeners, called on the main thread. */
object VpnStateHolder {
    @JvmField val lock = Any()

    /**
     * Volatile, so readers outside the lock see the latest value. Assigning it directly skips the
     * listeners.
     */
    @JvmField @Volatile var current = VpnState()

    @JvmField val listeners = CopyOnWriteArrayList<(VpnState) -> Unit>()

    @JvmField val mainHandler = Handler(Looper.getMainLooper())

    @JvmStatic fun isReady(): Boolean = current.state == ConnectionState.Started

    /** Applies [transform] and, when the state changed, tells the listeners on the main thread. */
    @JvmStatic fun update(transform: (VpnState) -> VpnState) {
        val updated = synchronized(lock) {
            val next = transform(current)
            // Uses data class equality, so a transform that returns an equal state notifies no
            // one.
            if (next == current) null else next.also { current = it }
        } ?: return
        mainHandler.post { listeners.forEach { it(updated) } }
    }
}

/** The move to Started at [startedAt], a new generation of the service. */
class StateTimestamp(private val startedAt: Long) : (VpnState) -> VpnState {
    /**
     * generation always grows, say from 4 to 5, so the result never equals the old state and
     * listeners always hear of a start.
     */
    override fun invoke(state: VpnState) = state.copy(
        state = ConnectionState.Started,
        message = null,
        startedAt = startedAt,
        generation = state.generation + 1,
    )
}
