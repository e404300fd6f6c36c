package unnamed;

import kotlin.coroutines.Continuation;

/** A suspend function's frame: the stdlib's continuation base for compiled suspend functions. */
public abstract class ContinuationImpl extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    @SuppressWarnings("unchecked")
    public ContinuationImpl(Continuation completion) {
        super(completion);
    }
}
