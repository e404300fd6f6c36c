/*
 * Checks that the shared IoDispatcher runs submitted work and that limitedParallelism caps
 * concurrency. Five 100 ms tasks on a view limited to 2 must peak at exactly two running at once.
 * Asking for the maximum returns the dispatcher itself, and a limit of zero is rejected.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;

public class IoDispatcherTest {
    private final IoDispatcher io = IoDispatcher.INSTANCE;

    @Test
    public void runsWhatItIsGiven() throws InterruptedException {
        CountDownLatch ran = new CountDownLatch(1);
        io.dispatch(NonCancellableJob.INSTANCE, ran::countDown);
        // The five-second bound fails the test rather than hanging it if the task never runs.
        assertTrue(ran.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void limitsParallelismBelowItsMaximum() throws InterruptedException {
        DispatcherBase limited = io.limitedParallelism(2);
        AtomicInteger running = new AtomicInteger(), most = new AtomicInteger();
        CountDownLatch done = new CountDownLatch(5);
        for (int i = 0; i < 5; i++) {
            limited.dispatch(NonCancellableJob.INSTANCE, () -> {
                // Each task raises the running count and keeps the highest value seen. The 100 ms
                // sleep makes tasks overlap, so with a limit of 2 the peak must reach 2 and never
                // 3, and the five tasks take about three rounds.
                most.accumulateAndGet(running.incrementAndGet(), Math::max);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                running.decrementAndGet();
                done.countDown();
            });
        }
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(2, most.get());
        assertSame(io, io.limitedParallelism(DispatcherLimits.MAX_PARALLELISM));
        assertThrows(IllegalArgumentException.class, () -> io.limitedParallelism(0));
    }
}
