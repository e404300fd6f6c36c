/*
 * Keeps the latest StoreState in a MutableStateFlow, and tryUpdate decides whether a new state
 * replaces it.
 */
package unnamed

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** What a read of a [DataStoreImpl] gave, tagged with the store version it was read at. */
sealed class StoreState<T>(val version: Int)

class DataState<T>(val value: T, val hash: Int, version: Int) : StoreState<T>(version)

class ReadFailureState<T>(val error: Throwable, version: Int) : StoreState<T>(version)

/** The store is closed for good: no read may follow. */
class FinalState<T> : StoreState<T>(Int.MAX_VALUE)

/**
 * The last state of a [DataStoreImpl], null before the first read. Data is replaced only by a
 * state of a newer version, a failure by any state, and a final state never.
 */
class StateCache<T> {
    private val states = MutableStateFlow<StoreState<T>?>(null)

    /** The current state, then each one that replaces it. */
    val flow: StateFlow<StoreState<T>?>
        get() = states

    val currentState: StoreState<T>?
        get() = states.value

    @Synchronized
    fun tryUpdate(state: StoreState<T>) {
        val cached = currentState
        // Cached data at version 3 ignores a version 3 state and takes version 4. A cached failure
        // takes even version 1. A cached FinalState matches no branch, so it stays. The check and
        // the write run under the lock, so two updates can't both pass against the same cached
        // state.
        if (cached == null || cached is ReadFailureState || (cached is DataState && state.version > cached.version)) {
            states.value = state
        }
    }
}
