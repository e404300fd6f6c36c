/*
 * Map entry owned by a SmallSortedMap that orders by key alone, while equality and hashing follow
 * the Map.Entry contract over both key and value. Writes go through setValue, which first calls
 * the owner's checkMutable.
 */
package unnamed;

import java.util.Map;

public final class ComparableMapEntry implements Map.Entry, Comparable {
    public final Comparable key;
    public final SmallSortedMap owner;
    public Object value;

    public ComparableMapEntry(SmallSortedMap map, Comparable key, Object value) {
        this.owner = map;
        this.key = key;
        this.value = value;
    }

    @Override // java.lang.Comparable
    public final int compareTo(Object other) {
        ComparableMapEntry otherEntry = (ComparableMapEntry) other;
        return this.key.compareTo(otherEntry.key);
    }

    @Override // java.util.Map.Entry
    public final Object getKey() {
        return this.key;
    }

    @Override // java.util.Map.Entry
    public final Object getValue() {
        return this.value;
    }

    @Override
    public final int hashCode() {
        // Key hash XOR value hash with null counted as 0, e.g. key hash 5 and a null value give 5.
        Object key = this.key;
        int hashCode = 0;
        int hashCode2 = key == null ? 0 : key.hashCode();
        Object value = this.value;
        if (value != null) {
            hashCode = value.hashCode();
        }
        return hashCode ^ hashCode2;
    }

    @Override // java.util.Map.Entry
    public final Object setValue(Object obj) {
        // checkMutable runs before the value is replaced, so any exception it throws leaves the
        // entry unchanged.
        this.owner.checkMutable();
        Object obj2 = this.value;
        this.value = obj;
        return obj2;
    }

    @Override // java.util.Map.Entry
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // Accepts any Map.Entry, not only this class, so entries from other maps are equal when
        // key and value match.
        if (!(obj instanceof Map.Entry)) {
            return false;
        }
        Map.Entry entry = (Map.Entry) obj;
        Object otherKey = entry.getKey();
        if (this.key == null) {
            if (otherKey != null) {
                return false;
            }
        } else if (!key.equals(otherKey)) {
            return false;
        }

        Object value = this.value;
        Object otherValue = entry.getValue();
        return value == null ? otherValue == null : value.equals(otherValue);
    }

    @Override
    public final String toString() {
        return this.key + "=" + this.value;
    }
}
