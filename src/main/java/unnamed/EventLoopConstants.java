/*
 * Holds one shared Symbol; the private constructor keeps the class from being instantiated.
 */
package unnamed;

import kotlinx.coroutines.internal.Symbol;

public final class EventLoopConstants {
    /** The heap mark of a disposed delayed task. */
    public static final Symbol DISPOSED_TASK = new Symbol("REMOVED_TASK");

    private EventLoopConstants() {
    }
}
