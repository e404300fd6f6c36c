/*
 * Declares one suspending clear that takes keys and options and gives back an untyped result.
 */
package unnamed;

import kotlin.coroutines.Continuation;

/** A store whose suspending clear has ClearContinuation as its frame. */
public interface CacheStore {
    Object clear(Object keys, Object options, Continuation continuation);
}
