package unnamed;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlinx.coroutines.CompletableDeferred;

/**
 * Frame for handleUpdate. Resuming stores the value and re-enters with this frame to continue
 * from state.
 */
public final class SuspendContinuation extends ContinuationImpl {
    public final DataStoreImpl owner;
    public CompletableDeferred result;
    public Object value;
    public int state;

    public SuspendContinuation(DataStoreImpl store, ContinuationImpl continuation) {
        super(continuation);
        this.owner = store;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.value = obj;
        // high bit marks this frame as resumed
        this.state |= Integer.MIN_VALUE;
        return this.owner.handleUpdate(null, this);
    }
}
