/*
 * The per-class operations a schema supplies. GeneratedMessage looks one up through SchemaRegistry
 * by runtime class when none is passed in.
 */
package unnamed;

/** How one message class is sized, compared, hashed, frozen, merged and written. */
public interface Schema {
    GeneratedMessage newInstance();
    boolean equals(GeneratedMessage message, GeneratedMessage other);
    int hashCode(GeneratedMessage message);
    int getSerializedSize(GeneratedMessage message);
    boolean isInitialized(Object message);
    void makeImmutable(Object message);
    void mergeFrom(Object prev, Object next);
    void mergeFrom(Object message, Reader reader, ExtensionRegistry extensionRegistry);
    void writeTo(Object message, Writer writer);
}
