/*
 * Checks three jobs built over the shared NonCancellableJob.INSTANCE: the singleton itself, a
 * TimeoutCoroutine that cancels itself when run, and a ContinuationJob that reports cancel causes
 * to the thread's uncaught-exception handler.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import org.junit.Test;

public class JobsTest {
    @Test
    public void nonCancellableJobStaysActiveAndIgnoresCancel() {
        NonCancellableJob job = NonCancellableJob.INSTANCE;
        // Cancelling the singleton leaves it active, so tests that share it see no state from one
        // another.
        job.cancel(new CancellationException());
        assertTrue(job.isActive());
        assertFalse(job.start());
        assertSame(job, job.get(Keys.JOB));
        assertSame(NonDisposableHandle.INSTANCE, job.invokeOnCompletion(null));
        assertThrows(IllegalStateException.class, job::getCancellationException);
    }

    @Test
    public void timeoutCoroutineCancelsNamingItsLimit() {
        TimeoutCoroutine timeout = new TimeoutCoroutine(500, new TimeoutParent(NonCancellableJob.INSTANCE));
        assertEquals("TimeoutCoroutine(timeMillis=500)", timeout.nameString());
        // run() cancels the coroutine with a TimeoutError whose message names the 500 ms limit and
        // whose coroutine field points back at it.
        timeout.run();
        assertFalse(timeout.active);
        TimeoutError error = (TimeoutError) timeout.cancelCause;
        assertEquals("Timed out waiting for 500 ms", error.getMessage());
        assertSame(timeout, error.coroutine);
    }

    @Test
    public void continuationJobHandsOnlyFailuresToTheUncaughtHandler() {
        Thread thread = Thread.currentThread();
        Thread.UncaughtExceptionHandler previous = thread.getUncaughtExceptionHandler();
        List<Throwable> seen = new ArrayList<>();
        // The handler is swapped only for this thread and restored in finally, so a failed
        // assertion cannot leave it in place.
        thread.setUncaughtExceptionHandler((t, e) -> seen.add(e));
        try {
            IOException failure = new IOException();
            ContinuationJob job = new ContinuationJob(NonCancellableJob.INSTANCE, true);
            assertTrue(job.cancelWithCause(failure));
            // Only the first cause is taken; the second call returns false and its exception is
            // never reported.
            assertFalse(job.cancelWithCause(new IOException()));
            // A CancellationException cause does not count as a failure, so seen ends with the
            // first IOException alone.
            new ContinuationJob(NonCancellableJob.INSTANCE, true).cancelWithCause(new CancellationException());
            assertEquals(List.of(failure), seen);
        } finally {
            thread.setUncaughtExceptionHandler(previous);
        }
    }
}
