/*
 * The class registers itself with SchemaRegistry under SCHEMA when loaded. writeTo puts its single
 * unknown field out as group 1, holding the field number under field 2 and the payload under field
 * 3. bytes() runs any writer into a byte array, which the tests compare and measure.
 */
package unnamed;

import com.google.protobuf.ByteString;
import java.io.ByteArrayOutputStream;
import java.util.function.Consumer;

/** A message whose body is one unknown field, written as a message-set item. */
final class TestMessage extends GeneratedMessage {
    static final UnknownFieldSetSchema SCHEMA =
            new UnknownFieldSetSchema(new UnknownFieldSchema(), new ExtensionSchema(), null);

    static {
        SchemaRegistry.INSTANCE.schemas.put(TestMessage.class, SCHEMA);
    }

    TestMessage(int number, String payload) {
        // Tag is number << 3 | 2, wire type 2 for length-delimited; number 5 gives 42.
        unknownFields = new UnknownFieldSet(new int[] {number << 3 | 2}, new Object[] {ByteString.copyFromUtf8(payload)});
    }

    @Override
    public Object dynamicMethod(int method) {
        return null;
    }

    @Override
    public void writeTo(CodedOutput out) {
        out.writeTag(1, 3);
        out.writeTag(2, 0);
        // >>> 3 drops the wire type and recovers the field number, 42 back to 5.
        out.writeUInt32NoTag(unknownFields.tags[0] >>> 3);
        out.writeTag(3, 2);
        out.writeBytesNoTag((ByteString) unknownFields.objects[0]);
        // For number 5 and a 10-byte payload: one byte for each of the four tags, one for 5, one
        // for the length, ten payload bytes, 16 in all.
        out.writeTag(1, 4);
    }

    static byte[] bytes(Consumer<CodedOutput> write) throws Exception {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        CodedOutput out = new CodedOutput(stream);
        write.accept(out);
        // The writer's out field is flushed before the stream is read, so bytes still held there
        // are included.
        out.out.flush();
        return stream.toByteArray();
    }
}
