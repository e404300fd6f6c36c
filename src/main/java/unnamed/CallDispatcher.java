/*
 * Holds one target object, fixed at construction and never reassigned.
 */
package unnamed;

/**
 * Holds the target that posted calls are delivered to.
 */
public final class CallDispatcher {
    public final Object target;

    public CallDispatcher(Object target) {
        this.target = target;
    }
}
