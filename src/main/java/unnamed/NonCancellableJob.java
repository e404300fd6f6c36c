/*
 * A job that is always active and cannot be cancelled. cancel does nothing and start returns
 * false. Attached children and completion handlers are neither stored nor run; each such call gets
 * the shared NonDisposableHandle. INSTANCE is the single instance, created at class load under the
 * job context key.
 */
package unnamed;

import java.util.concurrent.CancellationException;

public final class NonCancellableJob extends ContextElement
        implements Job {
    @Override
    public final boolean isActive() {return true;}
    @Override
    public final void cancel(CancellationException exc) {}

    /**
     * The child is not recorded, so nothing this job does ever reaches it.
     */
    @Override
    public final ChildHandle attachChild(ChildJob child) {
        return NonDisposableHandle.INSTANCE;
    }

    @Override
    public final Disposable invokeOnCompletion(boolean onCancelling, boolean invokeImmediately,  CompletionHandler handler) {
        return NonDisposableHandle.INSTANCE;
    }

    /**
     * Throws because this job never enters a cancelled state, so there is no cancellation
     * exception to return.
     */
    @Override
    public final CancellationException getCancellationException() {
        throw new IllegalStateException("This job is always active");
    }

    @Override
    public final Disposable invokeOnCompletion(CompletionCallback handler) {
        return NonDisposableHandle.INSTANCE;
    }

    @Override
    public final boolean start() {return false;}


    @Override
    public final String toString() {return "NonCancellable";}

    public static final NonCancellableJob INSTANCE;
    public NonCancellableJob(ContextKey key) {
        super(key);
    }

    static {
        // Built in the static block so every caller shares one instance keyed by Keys.JOB.
        INSTANCE = new NonCancellableJob(Keys.JOB);
    }
}
