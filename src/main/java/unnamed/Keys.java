/*
 * Holds the single ContextKey under which a context stores its job.
 */
package unnamed;

public final class Keys {
    /** The key of the job in a context. */
    public static final ContextKey JOB = new ContextKey();

    private Keys() {
    }
}
