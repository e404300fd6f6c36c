/*
 * Keeps the timed-out coroutine beside the message. The field is transient, so serialization
 * leaves it out.
 */
package unnamed;

import java.util.concurrent.CancellationException;

/** The cancellation of a coroutine that ran out of time. */
public final class TimeoutError extends CancellationException {
    public final transient CoroutineBase coroutine;

    public TimeoutError(String message, CoroutineBase coroutine) {
        super(message);
        this.coroutine = coroutine;
    }
}
