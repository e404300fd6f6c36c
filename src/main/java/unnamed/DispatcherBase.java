package unnamed;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/** Runs the tasks given to it, on threads of its choosing. */
public abstract class DispatcherBase {
    public abstract void dispatch(ExecContext execContext, Runnable runnable);

    /** A view of this dispatcher that runs at most parallelism of the tasks given to it at once. */
    public DispatcherBase limitedParallelism(int parallelism) {
        DispatcherBase dispatcher = this;
        return new DispatcherBase() {
            private final Queue<Runnable> queue = new ConcurrentLinkedQueue<>();
            private final AtomicInteger workers = new AtomicInteger();

            @Override
            public void dispatch(ExecContext execContext, Runnable runnable) {
                queue.add(runnable);
                startWorker(execContext);
            }

            // Each worker runs queued tasks until the queue is empty.
            private void startWorker(ExecContext execContext) {
                for (int n; !queue.isEmpty() && (n = workers.get()) < parallelism; ) {
                    if (workers.compareAndSet(n, n + 1)) {
                        dispatcher.dispatch(execContext, () -> {
                            try {
                                for (Runnable task; (task = queue.poll()) != null; ) task.run();
                            } finally {
                                workers.decrementAndGet();
                                startWorker(execContext);
                            }
                        });
                        return;
                    }
                }
            }
        };
    }
}
