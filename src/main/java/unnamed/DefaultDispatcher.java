package unnamed;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** The shared scheduler of the default and IO dispatchers. */
public final class DefaultDispatcher {
    public static final DefaultDispatcher INSTANCE = new DefaultDispatcher();

    public final Scheduler scheduler = new Scheduler();

    private DefaultDispatcher() {
    }

    public static final class Scheduler {
        // Daemon threads, up to MAX_PARALLELISM; idle ones end after a minute.
        private final ThreadPoolExecutor pool = new ThreadPoolExecutor(DispatcherLimits.MAX_PARALLELISM,
                DispatcherLimits.MAX_PARALLELISM, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), task -> {
                    Thread thread = new Thread(task, "DefaultDispatcher-worker");
                    thread.setDaemon(true);
                    return thread;
                });

        private Scheduler() {
            pool.allowCoreThreadTimeOut(true);
        }

        /** Runs block on a pool thread. A blocking task may hold its thread as long as it needs. */
        public void dispatch(Runnable block, boolean blocking) {
            pool.execute(block);
        }
    }
}
