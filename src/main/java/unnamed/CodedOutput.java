/*
 * Wraps a protobuf CodedOutputStream built over a given OutputStream, so callers write tags,
 * varints, fixed-width numbers, bytes and strings without handling IOException. Every write goes
 * through io, which rethrows an IOException as UncheckedIOException, and the static compute
 * methods give encoded sizes for laying out length prefixes before the writes.
 */
package unnamed;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

/** Protobuf wire output, handed on to CodedOutputStream; a failed write comes back unchecked. */
public final class CodedOutput {
    private interface Write {
        void run() throws IOException;
    }

    public final CodedOutputStream out;

    public CodedOutput(OutputStream stream) {
        // newInstance buffers internally, so written bytes can stay in that buffer until
        // out.flush() is called.
        out = CodedOutputStream.newInstance(stream);
    }

    /**
     * Only IOException is converted; runtime exceptions from the stream pass through unchanged.
     */
    private static void io(Write write) {
        try {
            write.run();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The tag packs the field number and wire type into one varint: field 1 with wire type 2 gives
     * (1 << 3) | 2 = 10.
     */
    public void writeTag(int number, int wireType) { io(() -> out.writeTag(number, wireType)); }
    /**
     * A negative value is sign-extended to 64 bits and takes ten bytes.
     */
    public void writeInt32NoTag(int value) { io(() -> out.writeInt32NoTag(value)); }
    /**
     * The int is treated as unsigned, so a negative value takes five bytes.
     */
    public void writeUInt32NoTag(int value) { io(() -> out.writeUInt32NoTag(value)); }
    public void writeUInt64NoTag(long value) { io(() -> out.writeUInt64NoTag(value)); }
    public void writeFixed32NoTag(int value) { io(() -> out.writeFixed32NoTag(value)); }
    public void writeFixed64NoTag(long value) { io(() -> out.writeFixed64NoTag(value)); }
    public void writeByte(byte value) { io(() -> out.write(value)); }
    public void writeBytesNoTag(ByteString value) { io(() -> out.writeBytesNoTag(value)); }
    public void writeStringNoTag(String value) { io(() -> out.writeStringNoTag(value)); }
    public void writeRaw(byte[] value, int offset, int length) { io(() -> out.write(value, offset, length)); }

    public static int computeTagSize(int number) {
        return CodedOutputStream.computeTagSize(number);
    }

    public static int computeUInt32SizeNoTag(int value) {
        return CodedOutputStream.computeUInt32SizeNoTag(value);
    }

    public static int computeBytesSize(int number, ByteString value) {
        return CodedOutputStream.computeBytesSize(number, value);
    }
}
