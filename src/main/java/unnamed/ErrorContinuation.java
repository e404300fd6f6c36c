/*
 * Continuation frame for CoroutineUtils.handleFailure. Resuming stores the result in value, sets
 * the high bit of state, and re-enters handleFailure with this frame in place of its other
 * arguments.
 */
package unnamed;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ErrorContinuation extends ContinuationImpl {
    public Throwable error;
    public Object value;
    public int state;

    public ErrorContinuation(Continuation continuation) {
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.value = obj;
        // high bit marks this frame as resumed
        this.state |= Integer.MIN_VALUE;
        return CoroutineUtils.handleFailure(null, null, null, this);
    }
}
