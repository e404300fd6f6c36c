/*
 * Runs when a listener subscribes and stores the handler's new session in activeSession.
 * createSession is tried first, and createFallbackSession only when it throws. If the fallback
 * throws as well, its message goes to sendError. In that case activeSession keeps whatever it held
 * before, since neither assignment completed.
 */
package unnamed;

import java.util.Map;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

/**
 * A listen's work on a worker: the test runs in the app, or through the running core when the app
 * can't run it. A session that can't be opened is sent as the error.
 */
public final class ListenBlock implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
    private final StreamHandlerBase handler;
    private final Map args;

    public ListenBlock(StreamHandlerBase handler, Map args, Continuation<?> completion, int arity) {
        this.handler = handler;
        this.args = args;
    }

    @Override
    public Object invoke(CoroutineScope scope, Continuation<? super Unit> continuation) {
        try {
            try {
                handler.activeSession = handler.createSession(args);
            } catch (Throwable e) {
                handler.activeSession = handler.createFallbackSession(args);
            }
        } catch (Throwable e) {
            handler.sendError(PluginSupportKt.errorMessage(e));
        }
        return Unit.INSTANCE;
    }
}
