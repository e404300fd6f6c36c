/*
 * Holds the caller's ExecContext, set once at construction.
 */
package unnamed;

/** The caller that a timeout coroutine runs under. */
public class TimeoutParent {
    public final ExecContext context;

    public TimeoutParent(ExecContext context) {
        this.context = context;
    }
}
