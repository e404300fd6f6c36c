/*
 * Keeps up to 16 entries in a list sorted by key and the rest in a TreeMap, so every list key
 * stays below every overflow key. put finds the slot by binary search. Once the list is full, a
 * key past its end goes straight to the tree, and a key inside it pushes the list's last entry
 * into the tree. entrySet joins both parts into a fresh set, list entries first; adding to it or
 * removing from it leaves the map unchanged.
 */
package unnamed;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * A small sorted map: the lowest keys sit in a sorted entry list, the rest in a tree map. It can be
 * frozen once; after that every write is refused.
 */
public final class SmallSortedMap extends AbstractMap {
    private static final int ARRAY_SIZE = 16;

    public final List<ComparableMapEntry> entryList = new ArrayList<>();
    public Map overflowMap = Collections.EMPTY_MAP;
    public Map descendingOverflowMap = Collections.EMPTY_MAP;
    public boolean immutable;

    public static SmallSortedMap create() {
        return new SmallSortedMap();
    }

    public ComparableMapEntry getEntryAt(int index) {
        return entryList.get(index);
    }

    public Set getOverflowEntries() {
        return overflowMap.entrySet();
    }

    public void checkMutable() {
        if (immutable) throw new UnsupportedOperationException();
    }

    @Override
    public Object put(Object key, Object value) {
        checkMutable();
        ComparableMapEntry entry = new ComparableMapEntry(this, (Comparable) key, value);
        // binarySearch returns the entry's index, or minus the insertion point minus one, so -3
        // becomes slot 2.
        int i = Collections.binarySearch((List) entryList, entry);
        if (i >= 0) return entryList.get(i).setValue(value);
        i = -i - 1;
        if (entryList.size() < ARRAY_SIZE) {
            entryList.add(i, entry);
            return null;
        }
        // The initial EMPTY_MAP refuses writes, so the tree is made on the first overflow.
        if (overflowMap.isEmpty()) {
            TreeMap overflow = new TreeMap();
            overflowMap = overflow;
            descendingOverflowMap = overflow.descendingMap();
        }
        if (i == ARRAY_SIZE) return overflowMap.put(key, value);
        ComparableMapEntry last = entryList.remove(ARRAY_SIZE - 1);
        overflowMap.put(last.key, last.value);
        entryList.add(i, entry);
        return null;
    }

    @Override
    public Set entrySet() {
        Set entries = new LinkedHashSet(entryList);
        entries.addAll(overflowMap.entrySet());
        return entries;
    }
}
