/*
 * The job contract a context exposes: starting, activity and cancellation, attaching children, and
 * two completion hooks, one of which takes flags for cancelling and immediate invocation.
 */
package unnamed;

import java.util.concurrent.CancellationException;

/** A coroutine's job, as the context holds it under Keys.JOB. */
public interface Job {
    boolean isActive();

    void cancel(CancellationException cause);

    ChildHandle attachChild(ChildJob child);

    Disposable invokeOnCompletion(boolean onCancelling, boolean invokeImmediately, CompletionHandler handler);

    CancellationException getCancellationException();

    Disposable invokeOnCompletion(CompletionCallback handler);

    boolean start();
}
