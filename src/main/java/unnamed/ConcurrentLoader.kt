package unnamed

import androidx.datastore.core.DataStore
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Runs a [DataStoreImpl]'s work one piece at a time, in one of two ways: its init tasks and first
 * read, once ([runIfNeeded]), or the messages [offer]ed to it, in order, on a scope.
 */
class ConcurrentLoader<T> private constructor(
    private val owner: DataStoreImpl<T>?,
    private var tasks: List<Any?>?,
    private val scope: CoroutineScope?,
    private val consumeMessage: (suspend (T) -> Unit)?,
) {
    private val mutex = Mutex()
    @Volatile
    private var done = false
    private val queue = Channel<T>(Channel.UNLIMITED)
    private val pending = AtomicInteger()

    /** The init runner of [owner]: each task is a `suspend (DataStore<T>) -> Unit`. */
    constructor(owner: DataStoreImpl<T>, tasks: List<Any?>) : this(owner, tasks, null, null)

    /**
     * The update actor. When [scope] ends, [onComplete] hears how, and each message still queued
     * goes to [onUndeliveredElement] with that cause.
     */
    constructor(
        scope: CoroutineScope,
        onComplete: (Throwable?) -> Unit,
        onUndeliveredElement: (T, Throwable?) -> Unit,
        consumeMessage: suspend (T) -> Unit,
    ) : this(null, null, scope, consumeMessage) {
        scope.coroutineContext[Job]?.invokeOnCompletion { cause ->
            onComplete(cause)
            queue.close(cause)
            while (true) onUndeliveredElement(queue.tryReceive().getOrNull() ?: break, cause)
        }
    }

    /** Runs the init tasks, then reads into the cache. A failure throws, and the next call tries again. */
    suspend fun runIfNeeded() {
        if (done) return
        mutex.withLock {
            if (done) return
            val store = owner!!
            // Init tasks write at once under the store's lock: an update may be waiting for this init.
            val api = object : DataStore<T> {
                override val data = flow { emit(store.readDataOrHandleCorruption(requireLock = false).value) }
                override suspend fun updateData(transform: suspend (t: T) -> T): T = store.store.lock {
                    val current = store.readDataOrHandleCorruption(requireLock = true).value
                    transform(current).also { if (it != current) store.writeData(it, updateCache = false) }
                }
            }
            @Suppress("UNCHECKED_CAST")
            tasks?.forEach { (it as suspend (DataStore<T>) -> Unit)(api) }
            tasks = null
            val state = store.readState(requireLock = true)
            if (state is ReadFailureState) throw state.error
            done = true
        }
    }

    /** Queues [message]; a coroutine on the scope hands queued messages to consumeMessage while any are left. */
    fun offer(message: T) {
        check(queue.trySend(message).isSuccess)
        if (pending.getAndIncrement() == 0) {
            scope!!.launch {
                do consumeMessage!!(queue.receive()) while (pending.decrementAndGet() != 0)
            }
        }
    }
}

/** One updateData call waiting for the update actor; [ack] gets its result. */
class UpdateMessage<T>(
    val transform: suspend (t: T) -> T,
    val ack: CompletableDeferred<T>,
    val lastState: StoreState<T>?,
    val callerContext: CoroutineContext,
)

/** Marks a coroutine as inside updateData of [store], and of the stores its enclosing updates hold. */
class UpdatingContextElement(
    private val parent: UpdatingContextElement?,
    private val store: DataStoreImpl<*>,
) : CoroutineContext.Element {
    companion object Key : CoroutineContext.Key<UpdatingContextElement>

    override val key: CoroutineContext.Key<*>
        get() = Key

    /** A nested updateData of the same store would wait for itself forever, so it throws. */
    fun checkNotUpdating(candidate: DataStoreImpl<*>) {
        check(store !== candidate) { "updateData can't be called inside an updateData of the same store" }
        parent?.checkNotUpdating(candidate)
    }
}
