package unnamed

internal class RetryingStatusCheck(
    private val kind: Int,
    private val owner: ProfileStore,
    private val code: Int,
) {
    suspend operator fun invoke(v: Boolean): Any? = when (kind) {
        0 -> {
            val result: StateResult = try {
                owner.fetchState(v) as StateResult
            } catch (e: Throwable) {
                // The reported code is the store's current code when v is true, otherwise the
                // constructor's code.
                ErrorResult(e, if (v) owner.getStore().code() else code)
            }
            PluginOutbound(result, v)
        }

        else -> {
            val holder = owner.storeProvider.get() as Fetcher
            val value = holder.fetch(Request(3, null))
            val finalCode = if (v) owner.getStore().code() else code
            // A null value is recorded with hash 0.
            Snapshot(value, value?.hashCode() ?: 0, finalCode)
        }
    }
}
