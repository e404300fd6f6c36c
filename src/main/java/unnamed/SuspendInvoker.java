/*
 * A two-step continuation that runs a suspend block on one input and passes its outcome along.
 * Label 0 starts the block with this frame as its continuation. Label 1 handles the single resume
 * by returning the delivered result. Any further resume throws IllegalStateException.
 */
package unnamed;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.RestrictedContinuationImpl;

public final class SuspendInvoker extends RestrictedContinuationImpl {
    public int label;
    public final SuspendBlock function;
    public final Object input;

    public SuspendInvoker(SuspendBlock function, Object input, Continuation completion) {
        super(completion);
        this.function = function;
        this.input = input;
    }
    @Override
    public final Object invokeSuspend(Object result) {
        switch (label) {
            case 0:
                // The label advances before the block runs, so a resume after a suspension lands
                // in case 1.
                label = 1;
                ResultKt.throwOnFailure(result);
                SuspendBlock function = this.function;
                // Checks that the block accepts two arguments, the input and the continuation,
                // before it is invoked with them.
                Conversions.checkArity(2, function);
                // The block's return value goes straight back, whether it is a finished value or
                // the suspension marker.
                return function.invoke(input, this);
            case 1:
                label = 2;
                // A failed Result is rethrown here instead of being returned as a value.
                ResultKt.throwOnFailure(result);
                return result;
            default:
                // Reached when the frame is resumed after label 2, meaning it has already
                // finished.
                Utils.throwIllegalState("This coroutine had already completed");
                return null;
        }
    }
}
