/*
 * Routes each value a flow emits down one of three paths fixed at construction, each secondary
 * constructor setting kind along with the types that emit later casts source and option to. The
 * RetryState flag is mutable state that every kind 0 emit reads, and that kind 0 writes on the
 * first rejection.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector as Collector

/**
 * A [Collector] whose [emit] depends on [kind]: 0 forwards values once [RetryPredicate]
 * has rejected one, 1 forwards the combined [Outcome] value, 2 forwards through [collectTo].
 */
internal class RetryCollector private constructor(
    private val kind: Int,
    private val delegate: Collector<Any?>,
    private val source: Any?,
    private val option: Any?,
) : Collector<Any?> {

    internal constructor(
        source: RetryState,
        delegate: Collector<Any?>,
        option: RetryPredicate,
    ) : this(0, delegate, source, option)

    internal constructor(
        delegate: Collector<Any?>,
        source: Sample,
        option: Rule,
    ) : this(1, delegate, source, option)

    /**
     * The caller's delegate goes into the Buffer held as option, while the delegate field is the
     * collector derived from source.
     */
    internal constructor(
        delegate: Collector<Any?>,
        source: Source,
    ) : this(
        2, source.toCollector(),
        source,
        Buffer(delegate, null, 8)
    )

    override suspend fun emit(value: Any?) {
        when (kind) {
            0 -> {
                val state = source as RetryState
                if (state.exhausted) {
                    delegate.emit(value)
                } else {
                    // Values the predicate accepts are dropped; the first rejection sets
                    // exhausted, and from then on every value is forwarded without being tested.
                    val retry = (option as RetryPredicate).test(value)
                    if (!retry) {
                        state.exhausted = true
                        delegate.emit(value)
                    }
                }
            }

            1 -> {
                val outcome = (value as Outcome).evaluate(source as Sample)
                // The cast throws ClassCastException if combine returns anything other than a
                // Double.
                val combined = Formulas.combine(outcome, (option as Rule).weight) as Double
                delegate.emit(combined)
            }

            else -> {
                val src = source as Source
                val buf = option as Buffer
                src.collectTo(value, delegate, buf)
            }
        }
    }
}
