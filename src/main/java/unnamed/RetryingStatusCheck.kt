package unnamed

internal class RetryingStatusCheck(
    private val kind: Int,
    private val owner: DataStoreImpl<*>,
    private val code: Int,
) {
    suspend operator fun invoke(v: Boolean): Any? = when (kind) {
        0 -> {
            val result: StoreState<*> = try {
                owner.readDataOrHandleCorruption(v)
            } catch (e: Throwable) {
                // The reported version is the store's current version when v is true, otherwise
                // the constructor's code.
                ReadFailureState<Any?>(e, if (v) owner.store.getVersion() else code)
            }
            Pair(result, v)
        }

        else -> {
            val holder = owner.storeProvider.value
            val value = holder.readScope { readData() }
            val finalCode = if (v) owner.store.getVersion() else code
            // A null value is recorded with hash 0.
            DataState(value, value?.hashCode() ?: 0, finalCode)
        }
    }
}
