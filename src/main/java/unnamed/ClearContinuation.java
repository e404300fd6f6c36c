/*
 * Resume state for the suspending CacheStore.clear call; invokeSuspend stores the result and
 * re-enters clear with this object.
 */
package unnamed;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ClearContinuation extends ContinuationImpl {
    public int label;
    public Object result;
    public final CacheStore target;

    public ClearContinuation(CacheStore cacheStore, Continuation continuation) {
        super(continuation);
        this.target = cacheStore;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The sign bit of label marks this call as a resume rather than a fresh start.
        this.label |= Integer.MIN_VALUE;
        return this.target.clear(null, null, this);
    }
}
