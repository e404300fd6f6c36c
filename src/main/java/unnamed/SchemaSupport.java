/*
 * Merges unknown fields by concatenation into a new set assigned to prev, with prev's entries
 * first and next's after them; prev must be a GeneratedMessage.
 */
package unnamed;

import java.util.Arrays;

public final class SchemaSupport {
    /** Appends the unknown fields of next to those of prev. */
    public static void mergeUnknownFields(UnknownFieldSchema schema, Object prev, Object next) {
        UnknownFieldSet first = UnknownFieldSchema.getFromMessage(prev);
        UnknownFieldSet second = UnknownFieldSchema.getFromMessage(next);
        if (second.count == 0) return;
        // For example, counts 2 and 3 give arrays of length 5. copyOf pads them with zeros and
        // nulls, then next's entries are copied into indices 2 to 4.
        int[] tags = Arrays.copyOf(first.tags, first.count + second.count);
        Object[] objects = Arrays.copyOf(first.objects, tags.length);
        System.arraycopy(second.tags, 0, tags, first.count, second.count);
        System.arraycopy(second.objects, 0, objects, first.count, second.count);
        ((GeneratedMessage) prev).unknownFields = new UnknownFieldSet(tags, objects);
    }
}
