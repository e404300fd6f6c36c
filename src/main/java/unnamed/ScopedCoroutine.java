/*
 * Passes its context on to CoroutineBase with the second constructor argument set to true.
 */
package unnamed;

/** A coroutine running inside its parent's scope, under the parent's context. */
public abstract class ScopedCoroutine extends CoroutineBase {
    public ScopedCoroutine(ExecContext context, TimeoutParent parent) {
        super(context, true);
    }
}
