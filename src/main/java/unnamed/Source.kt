/*
 * Passes values on to collectors. Source emits each value to the given collector and then into a
 * Buffer. The Buffer holds values until capacity of them have gathered, then sends them on in
 * order. For capacity 3, a and b are held and c releases a, b, c. held is cleared first, so the
 * next value starts a new batch.
 */
package unnamed

import java.util.function.Predicate
import kotlinx.coroutines.flow.FlowCollector as Collector

/** Whether kind 0 of [RetryCollector] has seen its predicate reject a value. */
class RetryState {
    var exhausted = false
}

typealias RetryPredicate = Predicate<Any?>

/** Where kind 2 of [RetryCollector] sends each value: to its own collector, then into a [Buffer]. */
class Source(private val collector: Collector<Any?>) {
    fun toCollector(): Collector<Any?> = collector

    suspend fun collectTo(value: Any?, collector: Collector<Any?>, buffer: Buffer) {
        collector.emit(value)
        buffer.emit(value)
    }
}

/** Values on their way to [delegate]: they gather in [held] and go on, in order, once [capacity] have. */
class Buffer(private val delegate: Collector<Any?>, private var held: MutableList<Any?>?, private val capacity: Int) {
    suspend fun emit(value: Any?) {
        val values = held ?: ArrayList<Any?>(capacity).also { held = it }
        values += value
        if (values.size < capacity) return
        held = null
        values.forEach { delegate.emit(it) }
    }
}
