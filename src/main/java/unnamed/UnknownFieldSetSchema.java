/*
 * A message schema that works only on the unknown fields kept in GeneratedMessage.unknownFields.
 * Hashing, equality and merging defer to those fields. getSerializedSize adds up a message-set
 * item size for each stored field and caches the total. newInstance builds from the stored default
 * instance. The extension-related operations go through Support.checkExtendable.
 */
package unnamed;

import com.google.protobuf.ByteString;

public final class UnknownFieldSetSchema implements Schema {
    public final UnknownFieldSchema unknownFieldsSchema;
    public final ExtensionSchema extensionSchema;
    public final Message defaultInstance;

    public UnknownFieldSetSchema(UnknownFieldSchema unknownFieldsSchema,  ExtensionSchema extensionSchema,  Message defaultInstance) {
        this.unknownFieldsSchema = unknownFieldsSchema;
        // Dereferencing the argument makes a null extension schema fail here with
        // NullPointerException.
        extensionSchema.getClass();
        this.extensionSchema = extensionSchema;
        this.defaultInstance = defaultInstance;
    }

    @Override
    public final int hashCode(GeneratedMessage message) {
        unknownFieldsSchema.getClass();
        // The hash covers only the unknown fields, which matches equals below.
        return message.unknownFields.hashCode();
    }

    @Override
    public final void mergeFrom(Object prev, Object next) {
        // Both arguments are handed to the shared merge helper together with this schema's
        // unknown-field schema.
        SchemaSupport.mergeUnknownFields(unknownFieldsSchema, prev, next);
    }

    @Override
    public final void makeImmutable(Object message) {
        // Marks the unknown field set as no longer mutable before the extension check runs.
        unknownFieldsSchema.getClass();
        ((GeneratedMessage) message).unknownFields.isMutable = false;
        extensionSchema.getClass();
        Support.checkExtendable(message);
        throw null;
    }

    @Override
    public final int getSerializedSize(GeneratedMessage message) {
        unknownFieldsSchema.getClass();
        UnknownFieldSet unknownFields = message.unknownFields;
        int n = unknownFields.memoizedSerializedSize;
        // -1 means the size has not been computed yet; any other value is returned from the cache.
        if (n != -1) return n;
        n = 0;

        for(int i = 0; i < unknownFields.count; ++i) {
            // Shifting right by 3 drops the wire-type bits of the tag. Example: tag 26 gives field
            // number 3.
            int fieldNumber = unknownFields.tags[i] >>> 3;
            // Example: field number 5 with a 10-byte payload costs 2 group tags of 1 byte, a
            // type-id tag of 1, the id varint of 1 and a bytes field of 1+1+10, 16 in all.
            ByteString bytes = (ByteString) unknownFields.objects[i];
            // message-set item: group start/end tags, type id and payload bytes
            n += CodedOutput.computeTagSize(1) * 2 + CodedOutput.computeTagSize(2) + CodedOutput.computeUInt32SizeNoTag(fieldNumber) + CodedOutput.computeBytesSize(3, bytes);
        }

        // The cached total is not reset anywhere in this class, so it stays valid only while the
        // unknown fields are unchanged.
        unknownFields.memoizedSerializedSize = n;
        return n;
    }

    @Override
    public final boolean isInitialized(Object message) {
        extensionSchema.getClass();
        Support.checkExtendable(message);
        throw null;
    }

    @Override
    public final void writeTo(Object message, Writer writer) {
        extensionSchema.getClass();
        Support.checkExtendable(message);
        throw null;
    }

    @Override
    public final boolean equals(GeneratedMessage message, GeneratedMessage other) {
        unknownFieldsSchema.getClass();
        // Two messages match here when their unknown field sets are equal; no other field is
        // compared.
        return message.unknownFields.equals(other.unknownFields);
    }

    @Override
    public final void mergeFrom(Object message, Reader reader,  ExtensionRegistry extensionRegistry) {
        unknownFieldsSchema.getClass();
        UnknownFieldSchema.getFromMessage(message);
        extensionSchema.getClass();
        message.getClass();
        throw new ClassCastException();
    }

    @Override
    public final GeneratedMessage newInstance() {
        Message instance = defaultInstance;
        // When the default instance is a GeneratedMessage, the new message comes from its
        // newMutableInstance.
        return instance instanceof GeneratedMessage
                ? ((GeneratedMessage) instance).newMutableInstance()
                : (GeneratedMessage) ((MessageBuilder) ((GeneratedMessage) instance).dynamicMethod(5)).buildPartial();
    }
}
