/*
 * Computes the Unsafe offset of the completed field once, while the class initializes, so each
 * loop's flag can then be accessed by offset.
 */
package unnamed;

/** An event loop's completion, as its delayed tasks read it. */
public class EventLoopBase {
    /** Assigned in the static block, so reading it initializes the class and its offset. */
    public static final int STATE;
    public static final long COMPLETED_OFFSET;

    /** 1 once the loop has completed; read through UnsafeAccess. */
    public volatile int completed;

    static {
        try {
            COMPLETED_OFFSET = UnsafeAccess.UNSAFE.objectFieldOffset(EventLoopBase.class.getDeclaredField("completed"));
        } catch (NoSuchFieldException e) {
            // A missing field fails class initialization, so no reader can see an unset offset.
            throw new ExceptionInInitializerError(e);
        }
        STATE = 0;
    }
}
