/*
 * A scheduled task ordered by its nanos deadline, which a DelayedTaskQueue holds in a heap.
 * tryAddToHeap inserts it under a lock on the task and then the queue, moving deadlines forward so
 * none falls before the queue's current time. dispose takes the same locks in the same order,
 * removes the task from its heap and marks it disposed, after which setHeap rejects it. The _heap
 * field is the shared state: a queue reference while scheduled, or the disposed marker.
 */
package unnamed;

public abstract class DelayedTask implements Runnable, Comparable, Disposable {
    public long nanos;
    private volatile Object _heap;
    /**
     * Starts at -1; dispose passes it to removeAt as the task's slot in the queue.
     */
    public int heapIndex;

    public DelayedTask(long nanos) {
        this.nanos = nanos;
        heapIndex = -1;
    }

    // Returns 0 when scheduled, 1 when the event loop has completed, 2 when this task is disposed.
    public final int tryAddToHeap(long now, DelayedTaskQueue delayed, EventLoopBase scheduler) {
        // Locking the task first and the queue second matches dispose, so the two calls cannot
        // hold the locks in opposite order.
        synchronized (this) {
            if (_heap == EventLoopConstants.DISPOSED_TASK) return 2;
            synchronized (delayed) {
                DelayedTask[] taskArray = delayed.nodes;
                // The node at index 0 is the heap root; a missing array or empty root means the
                // queue has no tasks.
                DelayedTask first = taskArray != null ? taskArray[0] : null;
                // Reads the completed flag with a volatile read so a finished event loop is seen
                // even without its lock.
                if (UnsafeAccess.UNSAFE.getIntVolatile(scheduler, EventLoopBase.COMPLETED_OFFSET) == 1) return 1;
                    if (first == null) {
                        delayed.timeNow = now;
                    } else {
                        long firstTime = first.nanos;
                        // Differences are compared with zero rather than comparing the values
                        // directly, so ordering stays correct if nanos values wrap around.
                        // Example: root at 100, now 150, timeNow 90: now becomes 100 and timeNow
                        // is raised to 100.
                        if (firstTime - now < 0) {
                            now = firstTime;
                        }
                        long delayedNow = delayed.timeNow;
                        if (now - delayedNow > 0) {
                            delayed.timeNow = now;
                        } else now = delayedNow;
                    }
                // Continuing the example, a task with nanos 80 is moved up to 100 before
                // insertion, so no deadline lies before the queue's time.
                if (nanos - now < 0) nanos = now;
                delayed.addImpl(this);
                return 0;
            }
        }
    }

    @Override
    public final void dispose() {
        synchronized (this) {
            Object state = _heap;
            if (state == EventLoopConstants.DISPOSED_TASK) return;
            DelayedTaskQueue heap = state instanceof DelayedTaskQueue ? (DelayedTaskQueue) state : null;
            if (heap != null) {
                synchronized (heap) {
                    Object current = _heap;
                    // Checks _heap again while holding the heap lock before removing this task at
                    // heapIndex.
                    if (current instanceof ThreadSafeHeap) heap.removeAt(heapIndex);
                }
            }
            // Setting the marker makes any later dispose return early and makes setHeap reject
            // this task.
            _heap = EventLoopConstants.DISPOSED_TASK;
            }
    }

    @Override
    public final int compareTo(Object other) {
        // Compares by the sign of the difference, which orders deadlines correctly across
        // wraparound. Example: 5 against 9 gives -1.
        long delta = (nanos - ((DelayedTask) other).nanos);
        if (delta > 0) return 1;
        return delta < 0 ? -1 : 0;
    }

    public final void setHeap(DelayedTaskQueue heap) {
        if (_heap == EventLoopConstants.DISPOSED_TASK) {
            Utils.throwIllegalArgument("Failed requirement.");
            return;
        }
        _heap = heap;
    }

    @Override
    public String toString() {
        return "Delayed[nanos=" + nanos + "]";
    }
}
