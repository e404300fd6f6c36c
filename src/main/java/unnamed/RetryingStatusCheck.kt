/*
 * Reads a data store's state for a caller that may or may not hold the store's lock. Kind 0
 * returns a Pair of the state and the lock flag, and any other kind builds a fresh DataState.
 */
package unnamed

internal class RetryingStatusCheck(
    private val kind: Int,
    private val owner: DataStoreImpl<*>,
    private val cachedVersion: Int,
) {
    suspend operator fun invoke(locked: Boolean): Any? = when (kind) {
        0 -> {
            val result: StoreState<*> = try {
                owner.readDataOrHandleCorruption(locked)
            } catch (e: Throwable) {
                // The reported version is the store's current version when locked, otherwise
                // the constructor's cachedVersion.
                ReadFailureState<Any?>(e, if (locked) owner.store.getVersion() else cachedVersion)
            }
            Pair(result, locked)
        }

        else -> {
            val holder = owner.storeProvider.value
            val value = holder.readScope { readData() }
            val version = if (locked) owner.store.getVersion() else cachedVersion
            // A null value gets hash 0, and failures from readScope propagate, unlike kind 0,
            // which wraps them.
            DataState(value, value?.hashCode() ?: 0, version)
        }
    }
}
