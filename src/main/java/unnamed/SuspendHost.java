/*
 * Takes an input and the caller's continuation, and returns the result as an Object.
 */
package unnamed;

import kotlin.coroutines.Continuation;

/** Owns a suspending call whose frame is ResumableContinuation. */
public interface SuspendHost {
    Object call(Object input, Continuation continuation);
}
