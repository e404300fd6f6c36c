/*
 * Holds parallel tag and value arrays exactly as given. count is tags.length at construction, and
 * a null tags array throws there.
 */
package unnamed;

import java.util.Arrays;

/** A message's unknown fields: tags and values side by side. Equality and hashing follow them. */
public final class UnknownFieldSet {
    public final int count;
    public final int[] tags;
    public final Object[] objects;
    public int memoizedSerializedSize = -1;
    public boolean isMutable = true;

    public UnknownFieldSet(int[] tags, Object[] objects) {
        this.count = tags.length;
        this.tags = tags;
        this.objects = objects;
    }

    /**
     * Arrays.equals compares element by element. count, memoizedSerializedSize and isMutable take
     * no part.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof UnknownFieldSet)) return false;
        UnknownFieldSet other = (UnknownFieldSet) obj;
        return Arrays.equals(tags, other.tags) && Arrays.equals(objects, other.objects);
    }

    @Override
    public int hashCode() {
        // Combines both array hashes as 31 * tags + objects, which matches what equals compares.
        return 31 * Arrays.hashCode(tags) + Arrays.hashCode(objects);
    }
}
