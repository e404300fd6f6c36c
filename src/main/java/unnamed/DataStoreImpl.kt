/*
 * Implements a DataStore over a Storage connection, keeping reads in a cache of versioned states
 * and running each update under the store's cross-process lock. The version from the
 * InterProcessCoordinator decides whether a cached state is still current, and every write
 * increments it and refreshes the cache. Each collection of data and each update first runs the
 * init tasks through readAndInitOrThrow. A failure there or during a read is cached as a
 * ReadFailureState, which collectors rethrow. All collectors share one job that rereads on store
 * notifications: the first collector starts it and the last one to leave cancels it.
 */
package unnamed

import androidx.datastore.core.CorruptionException
import androidx.datastore.core.DataStore
import androidx.datastore.core.InterProcessCoordinator
import androidx.datastore.core.Storage
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.completeWith
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class DataStoreImpl<T>(
    private val storage: Storage<T>,
    initTasks: List<Any?>,
    private val corruptionHandler: ReplaceFileCorruptionHandler<T>,
    private val scope: CoroutineScope,
) : DataStore<T> {
    private val cache = StateCache<T>()
    /**
     * Each collection runs the initial load first. It then registers as a collector, so store
     * notifications keep the cache fresh while it reads, and the finally block always releases
     * that registration. After the first value it follows the cache until the store is final.
     */
    private val stateFlow: Flow<T> = flow {
        readAndInitOrThrow()
        incrementCollector()
        try {
            val state = readState(requireLock = false)
            if (state is ReadFailureState) throw state.error
            if (state is DataState) emit(state.value)
            cache.flow.takeWhile { it !is FinalState }.collect {
                if (it is ReadFailureState) throw it.error
                // Only states newer than the one already emitted go out, so a value is not sent
                // twice; for example, if the first state had version 3 and the cache then shows 3
                // and then 4, only the version 4 value is emitted.
                if (it is DataState && it.version > state.version) emit(it.value)
            }
        } finally {
            decrementCollector()
        }
    }
    private val mutex = Mutex()
    private var collectJob: Job? = null
    /**
     * Number of running collections of data, changed only under mutex; it decides when collectJob
     * is started and cancelled.
     */
    private var activeCount = 0
    private val initializer = ConcurrentLoader(this, initTasks)
    /**
     * Lazy, so the connection opens on first use and onComplete closes it only if it was opened.
     */
    internal val storeProvider = lazy { storage.createConnection() }
    private val storeLazy = lazy { storeProvider.value.coordinator }
    /**
     * Update messages are consumed by handleUpdate; a message that is never delivered has its ack
     * failed, so the updateData call waiting on it does not hang.
     */
    private val writeActor = ConcurrentLoader(
        scope = scope,
        onComplete = { cause: Throwable? ->
            collectJob?.cancel()
            // The store ends with its scope: readers stop, and the storage connection is released.
            if (cause != null) cache.tryUpdate(FinalState())
            if (storeProvider.isInitialized()) storeProvider.value.close()
        },
        onUndeliveredElement = { message: UpdateMessage<T>, error: Throwable? ->
            message.ack.completeExceptionally(error ?: CancellationException())
        },
        consumeMessage = { message: UpdateMessage<T> -> handleUpdate(message) }
    )

    val store: InterProcessCoordinator
        get() = storeLazy.value

    override val data: Flow<T>
        get() = stateFlow

    suspend fun decrementCollector() {
        mutex.withLock {
            // Only the last collector to leave cancels the shared notification job.
            if (--activeCount == 0) {
                collectJob?.cancel()
                collectJob = null
            }
        }
    }

    suspend fun handleUpdate(update: UpdateMessage<T>) {
        val ack = update.ack
        val result = runCatching {
            // An update before any read runs the initial load first, so init tasks come before it.
            readAndInitOrThrow()
            withContext(update.callerContext + coroutineContext) {
                // Read, transform and write hold the store's lock, so no other writer comes between.
                store.lock {
                    // The store lock is already held here, so the read must not try to take it
                    // again.
                    val current = readDataOrHandleCorruption(requireLock = true).value
                    val newData = update.transform(current)
                    // Equal data skips the write, so the version stays the same.
                    if (newData != current) {
                        writeData(newData, updateCache = true)
                    }
                    newData
                }
            }
        }
        // Completes the ack with the new value or with the failure, which updateData then returns
        // or throws from await.
        ack.completeWith(result)
    }

    suspend fun incrementCollector() {
        mutex.withLock {
            // Only the first collector starts the job, and later collectors reuse it.
            if (++activeCount == 1) {
                collectJob = scope.launch {
                    // Each notification rereads the store; readState caches the result only when
                    // it got the lock, and collectors then see it through cache.flow.
                    store.updateNotifications.collect { readState(requireLock = false) }
                }
            }
        }
    }

    suspend fun readAndInitOrThrow() {
        // Taken before the loader runs, so a failure is tagged with the version the failed load
        // started from.
        val preReadVersion = store.getVersion()
        try {
            initializer.runIfNeeded()
        } catch (throwable: Throwable) {
            // Remember the failure so that readers see it instead of retrying blindly.
            cache.tryUpdate(ReadFailureState(throwable, preReadVersion))
            throw throwable
        }
    }

    suspend fun readState(requireLock: Boolean): StoreState<T> {
        val currentState = cache.currentState
        if (currentState is FinalState) {
            error("This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542")
        }
        val latestVersion = store.getVersion()
        val cachedVersion = if (currentState is DataState) currentState.version else -1
        // The cached value is still current when no other writer bumped the version.
        if (currentState is DataState && latestVersion == cachedVersion) {
            return currentState
        }
        // Without requireLock the read only tries the lock; if the lock was not acquired, the
        // state is still returned to the caller but is not cached.
        val (newState, acquiredLock) = if (!requireLock) {
            store.tryLock { locked ->
                val state: StoreState<T> = try {
                    readDataOrHandleCorruption(locked)
                } catch (throwable: Throwable) {
                    // When the lock was not acquired, the failure keeps the cached version, or -1
                    // if there was no cached data.
                    ReadFailureState(throwable, if (locked) store.getVersion() else cachedVersion)
                }
                state to locked
            }
        } else {
            store.lock {
                val state: StoreState<T> = try {
                    readDataOrHandleCorruption(true)
                } catch (throwable: Throwable) {
                    ReadFailureState(throwable, store.getVersion())
                }
                state to true
            }
        }
        if (acquiredLock) {
            cache.tryUpdate(newState)
        }
        return newState
    }

    override suspend fun updateData(transform: suspend (t: T) -> T): T {
        // checkNotUpdating is given this store, and the new element links to the parent, so an
        // updateData call nested inside a transform is checked against every enclosing update.
        val parent = coroutineContext[UpdatingContextElement.Key]
        parent?.checkNotUpdating(this)
        return withContext(UpdatingContextElement(parent, this)) {
            val ack = CompletableDeferred<T>()
            // The caller's context travels with the message, and handleUpdate merges it in so the
            // transform runs with it.
            writeActor.offer(UpdateMessage(transform, ack, cache.currentState, coroutineContext))
            ack.await()
        }
    }

    suspend fun readDataOrHandleCorruption(requireLock: Boolean): DataState<T> {
        try {
            if (requireLock) {
                val storedValue = storeProvider.value.readScope { readData() }
                // A null value gets hash 0.
                val hash = storedValue?.hashCode() ?: 0
                val version = store.getVersion()
                return DataState(storedValue, hash, version)
            }
            val preLockVersion = store.getVersion()
            return store.tryLock { locked ->
                val storedValue = storeProvider.value.readScope { readData() }
                // Without the lock, the version read before tryLock is used. If a writer raced the
                // read, say with version 5 read and then bumped to 6, the state carries 5, so the
                // next readState sees a mismatch and reads again.
                DataState(storedValue, storedValue?.hashCode() ?: 0, if (locked) store.getVersion() else preLockVersion)
            }
        } catch (corruption: CorruptionException) {
            // Corrupted data is replaced by the handler's value, written under the store's lock.
            val newData = corruptionHandler.handleCorruption(corruption)
            // When the caller already holds the lock the value is written directly; otherwise the
            // lock is taken first. The cache is not updated here because the caller receives the
            // state with the new version.
            val version = if (requireLock) writeData(newData, false) else store.lock { writeData(newData, false) }
            return DataState(newData, newData?.hashCode() ?: 0, version)
        }
    }

    suspend fun writeData(newData: T, updateCache: Boolean): Int {
        var newVersion = 0
        storeProvider.value.writeScope {
            // The version is incremented inside the write scope before the data is written, and it
            // is the value returned.
            newVersion = store.incrementAndGetVersion()
            writeData(newData)
            if (updateCache) {
                cache.tryUpdate(DataState(newData, newData?.hashCode() ?: 0, newVersion))
            }
        }
        return newVersion
    }
}
