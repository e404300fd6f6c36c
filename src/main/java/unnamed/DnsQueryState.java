package unnamed;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/** One system DNS query: done once, with the error that ended it, if any. */
public final class DnsQueryState {
    public final CountDownLatch latch = new CountDownLatch(1);
    public final AtomicReference<Throwable> error = new AtomicReference<>();

    public void complete(Throwable failure) {
        if (latch.getCount() == 0) return;
        if (failure != null) error.compareAndSet(null, failure);
        latch.countDown();
    }
}
