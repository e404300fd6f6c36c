/*
 * An immutable node: id, backward link and pointer count are fixed at construction, so the prev
 * chain never changes afterwards.
 */
package unnamed;

/** One segment of a semaphore's waiter list: its id, the segment before it and its pointer count. */
public final class SemaphoreSegment {
    public final long id;
    public final SemaphoreSegment prev;
    public final int pointers;

    public SemaphoreSegment(long id, SemaphoreSegment prev, int pointers) {
        this.id = id;
        this.prev = prev;
        this.pointers = pointers;
    }
}
