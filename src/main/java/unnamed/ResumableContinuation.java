/*
 * A continuation frame for a suspend call into SuspendHost. When resumed, it stores the result,
 * sets the sign bit of resultState and calls owner.call again, passing itself as the continuation.
 */
package unnamed;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ResumableContinuation extends ContinuationImpl {
    public final SuspendHost owner;
    public Object result;
    public int resultState;

    public ResumableContinuation(SuspendHost owner, ContinuationImpl completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // The set sign bit is the usual Kotlin marker that the call is a resumption of this frame,
        // not a fresh call.
        resultState |= Integer.MIN_VALUE;
        return owner.call(null, this);
    }
}
