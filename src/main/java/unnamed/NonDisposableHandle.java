/*
 * A stateless singleton ChildHandle: dispose does nothing, the private constructor leaves INSTANCE
 * as the only one, and toString names it.
 */
package unnamed;

/** A handle with nothing to release. */
public final class NonDisposableHandle implements ChildHandle {
    public static final NonDisposableHandle INSTANCE = new NonDisposableHandle();

    private NonDisposableHandle() {
    }

    @Override
    public void dispose() {
    }

    @Override
    public String toString() {
        return "NonDisposableHandle";
    }
}
