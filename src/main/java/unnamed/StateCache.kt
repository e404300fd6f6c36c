package unnamed

/** What a read of a [ProfileStore] gave, tagged with the store version it was read at. */
sealed class StoreState<T>(val version: Int)

class DataState<T>(val value: T, val hash: Int, version: Int) : StoreState<T>(version)

class ReadFailureState<T>(val error: Throwable, version: Int) : StoreState<T>(version)

/** The store is closed for good: no read may follow. */
class FinalState<T> : StoreState<T>(Int.MAX_VALUE)

/**
 * The last state of a [ProfileStore], null before the first read. Data is replaced only by a
 * state of a newer version, a failure by any state, and a final state never.
 */
class StateCache<T> {
    @Volatile
    var currentState: StoreState<T>? = null
        private set

    @Synchronized
    fun tryUpdate(state: StoreState<T>) {
        val cached = currentState
        if (cached == null || cached is ReadFailureState || (cached is DataState && state.version > cached.version)) {
            currentState = state
        }
    }
}
