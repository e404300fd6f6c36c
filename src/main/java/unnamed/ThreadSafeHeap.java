package unnamed;

/** A heap that its users lock on while they change it. */
public abstract class ThreadSafeHeap {
}
