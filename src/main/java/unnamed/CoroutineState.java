/*
 * Continuation frame for SuspendHelpers.runWithContext. On resume it saves the incoming value in
 * input and sets the high bit of label to mark the resume. It then calls runWithContext again with
 * null arguments and this frame, which continues from the fields saved here.
 */
package unnamed;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class CoroutineState extends ContinuationImpl {
    public Object first;
    public Object input;
    public Object result;
    public ExecContext callerContext;
    public int label;

    public CoroutineState(Continuation continuation) {
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.input = obj;
        // high bit marks this frame as resumed
        this.label |= Integer.MIN_VALUE;
        return SuspendHelpers.runWithContext(null, null, null, null, this);
    }
}
