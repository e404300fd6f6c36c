/*
 * Tests ProtoMessage on two fronts. writeField puts a tag of field number and wire type before
 * each value: zigzag varints for signed ints, four little-endian bytes for floats, a length before
 * bytes and messages, and start and end tags around groups. The field set may be frozen only while
 * empty, and equality and hash follow the fields alone.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;
import org.junit.Test;

public class ProtoMessageTest {
    private static byte[] field(FieldType type, int number, Object value) throws Exception {
        return TestMessage.bytes(out -> ProtoMessage.writeField(out, type, number, value));
    }

    @Test
    public void writeFieldWritesTagThenValue() throws Exception {
        // Field 1 with wire type 0 gives tag 0x08; sint32 -1 zigzags to 1.
        assertArrayEquals(new byte[] {0x08, 0x01}, field(FieldType.SINT32, 1, -1));
        // Field 2 with wire type 0 gives tag 0x10; sint64 -3 zigzags to 5.
        assertArrayEquals(new byte[] {0x10, 0x05}, field(FieldType.SINT64, 2, -3L));
        assertArrayEquals(new byte[] {0x08, 0x01}, field(FieldType.BOOL, 1, true));
        // Wire type 5 gives tag 0x0D, then the float 1 as four little-endian bytes.
        assertArrayEquals(new byte[] {0x0D, 0, 0, (byte) 0x80, 0x3F}, field(FieldType.FLOAT, 1, 1f));
        // Wire type 2 gives tag 0x12, then length 3 and the raw bytes.
        assertArrayEquals(new byte[] {0x12, 3, 7, 8, 9}, field(FieldType.BYTES, 2, new byte[] {7, 8, 9}));
        TestMessage message = new TestMessage(5, "0123456789");
        byte[] body = TestMessage.bytes(message::writeTo);
        byte[] nested = field(FieldType.MESSAGE, 1, message);
        // Field 1, wire type 2, gives 0x0A, then the 16-byte body length, then the body exactly as
        // writeTo writes it.
        assertArrayEquals(new byte[] {0x0A, 16}, Arrays.copyOf(nested, 2));
        assertArrayEquals(body, Arrays.copyOfRange(nested, 2, nested.length));
        // A group has no length: start tag 0x0B (field 1, type 3) before the body and end tag 0x0C
        // (type 4) after it.
        byte[] group = field(FieldType.GROUP, 1, message);
        assertEquals(0x0B, group[0]);
        assertArrayEquals(body, Arrays.copyOfRange(group, 1, group.length - 1));
        assertEquals(0x0C, group[group.length - 1]);
    }

    @Test
    public void emptyFieldSetFreezes() {
        ProtoMessage message = new ProtoMessage();
        message.makeImmutable();
        assertTrue(message.immutable);
        assertTrue(message.fields.immutable);
        assertSame(Collections.EMPTY_MAP, message.fields.overflowMap);
        assertThrows(UnsupportedOperationException.class, () -> message.fields.put(1, "a"));
    }

    @Test
    public void fieldSetWithFieldsRefusesToFreezeOrClone() {
        ProtoMessage message = new ProtoMessage();
        message.fields.put(1, "a");
        // With a field present makeImmutable throws before setting either flag, so both stay
        // false.
        assertThrows(UnsupportedOperationException.class, message::makeImmutable);
        assertFalse(message.immutable);
        assertFalse(message.fields.immutable);
        assertThrows(UnsupportedOperationException.class, message::clone);
    }

    @Test
    public void equalityAndHashFollowFields() {
        ProtoMessage open = new ProtoMessage();
        // Built by the other constructor, this message still equals an empty open one, with an
        // equal hash.
        ProtoMessage frozen = new ProtoMessage(0);
        assertEquals(open, frozen);
        assertEquals(open.hashCode(), frozen.hashCode());
        ProtoMessage other = new ProtoMessage();
        open.fields.put(1, "a");
        // One field 1 = "a" differs from no fields; the same field on both makes them equal, with
        // equal hashes.
        assertNotEquals(open, other);
        other.fields.put(1, "a");
        assertEquals(open, other);
        assertEquals(open.hashCode(), other.hashCode());
    }
}
