/*
 * A protobuf-style field set backed by a SmallSortedMap, together with a static writer that
 * serializes one value according to its FieldType. writeField writes a tag and then a
 * type-specific encoding. makeImmutable freezes nested messages and then wraps the map's overflow
 * maps in unmodifiable views. equals and hashCode defer to the map. The static block builds one
 * immutable instance when the class loads.
 */
package unnamed;

import com.google.protobuf.ByteString;
import com.google.protobuf.WireFormat;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

public final class ProtoMessage {
    public static final int DEFAULT_TAG;

    static {
        DEFAULT_TAG = 0;
        new ProtoMessage(DEFAULT_TAG);
    }

    public final SmallSortedMap fields;
    /**
     * Set at the end of makeImmutable; once true, later makeImmutable calls return at once.
     */
    public boolean immutable;

    public ProtoMessage(){
        fields = SmallSortedMap.create();
    }
    /**
     * Produces an instance whose map is frozen from the start; the second makeImmutable call
     * returns early because the first one set the flag.
     */
    public ProtoMessage(int tag) {
        fields = SmallSortedMap.create();
        makeImmutable();
        makeImmutable();
    }

    public static void writeField(CodedOutput output, FieldType type, int number, Object value) {
        Message m;
        // Groups carry no length prefix: the body is framed by a start-group tag and an end-group
        // tag that use the same field number.
        if (type == FieldType.GROUP) {
            m = (Message) value;
            // start-group and end-group tags around the group body
            output.writeTag(number, WireFormat.WIRETYPE_START_GROUP);
            m.writeTo(output);
            output.writeTag(number, WireFormat.WIRETYPE_END_GROUP);
            return;
        }
        // Every other type writes a single tag with the type's wire type, then the value chosen by
        // the type's ordinal.
        output.writeTag(number, type.wireType);
        switch (type.ordinal()) {
            // Doubles are written as their raw 64-bit pattern, so NaN payloads and negative zero
            // are kept exactly.
            case 0 -> output.writeFixed64NoTag(Double.doubleToRawLongBits((Double) value));
            case 1 -> output.writeFixed32NoTag(Float.floatToRawIntBits((Float) value));
            // Ordinals 2 and 3 both write the long as an unsigned varint.
            case 2, 3 -> output.writeUInt64NoTag((Long) value);
            case 4 -> output.writeInt32NoTag((Integer) value);
            case 5 -> output.writeFixed64NoTag((Long) value);
            case 6 -> output.writeFixed32NoTag((Integer) value);
            // Booleans take one byte: 1 for true, 0 for false.
            case 7 -> output.writeByte((byte) ((Boolean) value ? 1 : 0));
            case 8 -> {
                // A ByteString is written as bytes; any other value is cast to String.
                if (value instanceof ByteString) {
                    output.writeBytesNoTag((ByteString) value);
                }
                else output.writeStringNoTag((String) value);
            }
            case 9 -> {
                // The message body is written with no length prefix in front of it.
                m = (Message) value;
                m.writeTo(output);
            }
            case 10 -> {
                m = (Message) value;
                // Length-delimited message: the serialized size is written first so a reader knows
                // where the body ends. Example: a 7-byte body is written as 7 and then the 7
                // bytes.
                output.writeUInt32NoTag(((GeneratedMessage) m).getSerializedSize(null));
                m.writeTo(output);
            }
            case 11 -> {
                if (value instanceof ByteString) {
                    output.writeBytesNoTag((ByteString) value);
                } else {
                    // A raw byte array gets its length and then the bytes. Example: a 3-byte array
                    // writes 3 and then those three bytes.
                    int length = ((byte[]) value).length;
                    output.writeUInt32NoTag(length);
                    output.writeRaw((byte[]) value, 0, length);
                }
            }
            case 12 -> output.writeUInt32NoTag((Integer) value);
            case 13 -> output.writeInt32NoTag((Integer) value);
            case 14 -> output.writeFixed32NoTag((Integer) value);
            case 15 -> output.writeFixed64NoTag((Long) value);
            case 16 -> {
                // ZigZag encoding
                int intValue = (Integer) value;
                // Example: 0 maps to 0, -1 to 1, 1 to 2 and -2 to 3, so small negative numbers
                // also stay short varints.
                output.writeUInt32NoTag(intValue >> 31 ^ (intValue << 1));
            }
            case 17 -> {
                long longValue = (Long) value;
                // Same zigzag mapping for 64-bit values, using an arithmetic shift of 63 to copy
                // the sign bit.
                output.writeUInt64NoTag(longValue >> 63 ^ (longValue << 1));
            }
            default -> {
                return;
            }
        }
    }

    public final void makeImmutable() {
        if (immutable) return;
        int size = fields.entryList.size();
        // Visits the array-backed entries; each nested GeneratedMessage is frozen through its
        // registered schema and then flagged immutable.
        for (int i = 0; i < size; ++i) {
            Map.Entry e = fields.getEntryAt(i);
            if (e.getValue() instanceof GeneratedMessage) {
                GeneratedMessage value = (GeneratedMessage) e.getValue();
                SchemaRegistry.INSTANCE.schemaFor(value.getClass()).makeImmutable(value);
                value.markImmutable();
            }
        }
        if (!fields.immutable) {
            if (fields.entryList.size() > 0) {
                fields.getEntryAt(0).getKey().getClass();
                Utils.fail();
                return;
            }
            else {
                Iterator ent = fields.getOverflowEntries().iterator();
                if (ent.hasNext()) {
                    ((Map.Entry) ent.next()).getKey().getClass();
                    Utils.fail();
                    return;
                }
            }
        }
        if (!fields.immutable) {
            // Empty overflow maps are replaced with the shared empty map and the others are
            // wrapped, so later writes through these fields throw UnsupportedOperationException.
            fields.overflowMap = fields.overflowMap.isEmpty() ? Collections.EMPTY_MAP : Collections.unmodifiableMap(fields.overflowMap);
            fields.descendingOverflowMap = fields.descendingOverflowMap.isEmpty() ? Collections.EMPTY_MAP : Collections.unmodifiableMap(fields.descendingOverflowMap);
            fields.immutable = true;
        }
        // Set last, so the early return at the top only skips work after a complete pass.
        immutable = true;
    }

    @Override
    public final Object clone() {
        // The copy starts mutable with an empty map; it is returned when the source has no entries
        // in either the array part or the overflow part.
        ProtoMessage ret = new ProtoMessage();
        if (fields.entryList.size() > 0) {
            Map.Entry first = fields.getEntryAt(0);
            if (first.getKey() == null) {
                first.getValue();
                throw null;
            }
            Utils.fail();
            return null;
        } else {
            Iterator i = fields.getOverflowEntries().iterator();
            if (i.hasNext()) {
                Map.Entry entry = (Map.Entry) i.next();
                if (entry.getKey() == null) {
                    entry.getValue();
                    throw null;
                }
                Utils.fail();
                return null;
            }
        }
    return ret;}

    @Override public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof ProtoMessage)) return false;
        ProtoMessage that = (ProtoMessage) obj;
        // Equality depends only on the field maps; the immutable flag is not compared, so a frozen
        // copy and a mutable copy with the same fields are equal.
        return fields.equals(that.fields);
    }
    @Override public final int hashCode() {
        // Uses the same map as equals, so equal messages have equal hash codes.
        return fields.hashCode();
    }
};
