/*
 * Takes a mutable instance from the default at construction. buildPartial returns that same
 * object, so later edits through the builder show in it.
 */
package unnamed;

/** Builds a message on a mutable instance of the given default. */
public abstract class MessageBuilder {
    public final GeneratedMessage instance;

    protected MessageBuilder(GeneratedMessage defaultInstance) {
        instance = defaultInstance.newMutableInstance();
    }

    public GeneratedMessage buildPartial() {
        return instance;
    }
}
