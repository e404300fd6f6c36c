/*
 * Gives generated messages their shared state and sizing. getSerializedSize uses the given schema,
 * or else the one registered for the runtime class.
 */
package unnamed;

/**
 * The base of generated protobuf messages. dynamicMethod answers by number: 4 a new mutable
 * instance, 5 a new builder.
 */
public abstract class GeneratedMessage implements Message {
    /**
     * Each message starts with its own empty set, which mergeUnknownFields replaces with a new set
     * rather than growing it.
     */
    public UnknownFieldSet unknownFields = new UnknownFieldSet(new int[0], new Object[0]);
    public boolean immutable;

    public abstract Object dynamicMethod(int method);

    public int getSerializedSize(Schema schema) {
        return (schema == null ? SchemaRegistry.INSTANCE.schemaFor(getClass()) : schema).getSerializedSize(this);
    }

    public void markImmutable() {
        immutable = true;
    }

    public GeneratedMessage newMutableInstance() {
        return (GeneratedMessage) dynamicMethod(4);
    }
}
