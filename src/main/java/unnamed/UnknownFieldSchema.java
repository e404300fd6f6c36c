/*
 * Reads a message's unknown fields. A message that isn't a GeneratedMessage throws
 * ClassCastException.
 */
package unnamed;

/** Reaches the unknown fields of a message. */
public class UnknownFieldSchema {
    public static UnknownFieldSet getFromMessage(Object message) {
        return ((GeneratedMessage) message).unknownFields;
    }
}
