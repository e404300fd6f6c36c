package unnamed;

import java.util.concurrent.CancellationException;

/** A coroutine's job state in its context: active until it is cancelled with a cause. */
public abstract class CoroutineBase {
    public final ExecContext context;
    public volatile boolean active;
    public volatile Throwable cancelCause;

    public CoroutineBase(ExecContext context, boolean active) {
        this.context = context;
        this.active = active;
    }

    /**
     * Cancels with cause unless already cancelled. A cause other than a cancellation is a failure
     * and goes to handleJobException.
     */
    public final boolean cancelWithCause(Throwable cause) {
        synchronized (this) {
            if (cancelCause != null) return false;
            cancelCause = cause;
            active = false;
        }
        if (!(cause instanceof CancellationException)) handleJobException(cause);
        return true;
    }

    /** Handles a failure of this coroutine; returns whether it did. */
    public boolean handleJobException(Throwable error) {
        return false;
    }

    public String nameString() {
        return getClass().getSimpleName();
    }
}
