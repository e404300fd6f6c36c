package unnamed;

import kotlin.coroutines.Continuation;

/** A suspend function's frame: the stdlib's continuation base for compiled suspend functions. */
public abstract class ContinuationBase extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    @SuppressWarnings("unchecked")
    public ContinuationBase(Continuation completion) {
        super(completion);
    }
}
