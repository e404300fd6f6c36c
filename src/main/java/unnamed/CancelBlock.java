/*
 * Packages a Function0 as a coroutine body: invoke runs it once on whatever scope calls it and
 * then returns Unit.
 */
package unnamed;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

/** A cancel's work on a worker: closes the test session. */
public final class CancelBlock implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
    private final Function0 session;

    public CancelBlock(Function0 session, Continuation<?> completion, int arity) {
        this.session = session;
    }

    @Override
    public Object invoke(CoroutineScope scope, Continuation<? super Unit> continuation) {
        // The function runs synchronously inside invoke, so an exception from it propagates to the
        // caller.
        session.invoke();
        return Unit.INSTANCE;
    }
}
