/*
 * A non-instantiable holder with one static int set in its static initializer.
 */
package unnamed;

/** The owner of the createSegment function that CreateSegmentReference refers to. */
public final class SegmentFactory {
    /** Assigned in a static block, so it is not inlined and reading it initializes the class. */
    public static final int initToken;

    static {
        initToken = 0;
    }

    private SegmentFactory() {
    }
}
