/*
 * Tests TestMessage.SCHEMA over TestMessage. It checks that size matches what writeTo writes and
 * is cached, that equality and hash come from the unknown fields, and which operations fail on
 * this message.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class UnknownFieldSetSchemaTest {
    private final UnknownFieldSetSchema schema = TestMessage.SCHEMA;

    @Test
    public void sizesMessageSetItems() throws Exception {
        TestMessage message = new TestMessage(5, "0123456789");
        // 16 bytes: group start, type-id tag and 5, payload tag, length 10 and ten payload bytes,
        // group end.
        assertEquals(16, schema.getSerializedSize(message));
        // getSerializedSize stores the computed size in the unknown field set.
        assertEquals(16, message.unknownFields.memoizedSerializedSize);
        assertEquals(16, TestMessage.bytes(message::writeTo).length);
    }

    @Test
    public void comparesAndHashesByUnknownFields() {
        TestMessage message = new TestMessage(5, "a");
        TestMessage same = new TestMessage(5, "a");
        assertTrue(schema.equals(message, same));
        assertEquals(schema.hashCode(message), schema.hashCode(same));
        // Changing the payload or the field number breaks equality.
        assertFalse(schema.equals(message, new TestMessage(5, "b")));
        assertFalse(schema.equals(message, new TestMessage(6, "a")));
    }

    @Test
    public void refusesExtensionsAndNullExtensionSchema() {
        TestMessage message = new TestMessage(5, "a");
        // Each call fails with ClassCastException on this message before its null arguments cause
        // an NPE.
        assertThrows(ClassCastException.class, () -> schema.makeImmutable(message));
        assertThrows(ClassCastException.class, () -> schema.isInitialized(message));
        assertThrows(ClassCastException.class, () -> schema.writeTo(message, null));
        assertThrows(ClassCastException.class, () -> schema.mergeFrom(message, null, null));
        // A null extension schema is refused when the schema is built.
        assertThrows(NullPointerException.class, () -> new UnknownFieldSetSchema(new UnknownFieldSchema(), null, null));
    }
}
