/*
 * Always throws a ClassCastException that names the message's runtime class.
 */
package unnamed;

public final class Support {
    /** No message here is extendable, so every message is refused. */
    public static void checkExtendable(Object message) {
        throw new ClassCastException(message.getClass().getName() + " is not extendable");
    }
}
