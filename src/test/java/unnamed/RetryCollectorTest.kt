/*
 * Tests the three kinds of RetryCollector, chosen by constructor. One drops values while a
 * predicate holds and passes all later ones. One passes on a number read from an Outcome's map
 * times a Rule factor. One reaches the delegate only through a buffer flushed on the eighth value.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class RetryCollectorTest {
    private val out = mutableListOf<Any?>()
    private val delegate = FlowCollector<Any?> { out += it }

    @Test fun kind0DropsValuesUntilThePredicateRejectsOne() = runBlocking {
        // 1 and 2 satisfy the predicate and are dropped; 5 fails it, and from then on every value
        // passes, so the last 1 is kept.
        flowOf(1, 2, 5, 1).collect(RetryCollector(RetryState(), delegate, RetryPredicate { (it as Int) < 3 }))
        assertEquals(listOf(5, 1), out)
    }

    @Test fun kind1PassesOnTheWeightedStoredNumber() = runBlocking {
        val outcome = Outcome(false, mapOf("rate" to 2, "name" to "x"))
        // The stored rate 2 times the rule's 1.5 gives 3.0.
        RetryCollector(delegate, Sample("rate"), Rule(1.5)).emit(outcome)
        assertEquals(listOf(3.0), out)
        // A value under the sampled key that is not a number fails with ClassCastException instead
        // of being skipped.
        assertThrows(ClassCastException::class.java) {
            runBlocking { RetryCollector(delegate, Sample("name"), Rule(1.5)).emit(outcome) }
        }
        // runBlocking returns its block's last value, so Unit keeps the test method's return type
        // void, as JUnit needs.
        Unit
    }

    @Test fun kind2ReachesTheDelegateOnlyThroughTheBuffer() = runBlocking {
        val seen = mutableListOf<Any?>()
        val collector = RetryCollector(delegate, Source { seen += it })
        // Seven values, 0 to 6, stay in the buffer and reach neither the source nor the delegate.
        flowOf(*Array(7) { it }).collect(collector)
        assertEquals(7 to 0, seen.size to out.size)
        // The eighth value flushes all eight, in order, to both the source and the delegate.
        collector.emit(7)
        assertEquals((0..7).toList(), out)
        assertEquals(out, seen)
    }
}
