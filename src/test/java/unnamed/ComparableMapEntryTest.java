/*
 * Checks that ComparableMapEntry orders by key alone, and that it meets the Map.Entry equality and
 * hash rules against SimpleEntry in both directions, including a null value. It also checks that
 * setValue is refused once its owning SmallSortedMap is marked immutable.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.AbstractMap.SimpleEntry;
import org.junit.Test;

public class ComparableMapEntryTest {
    private final SmallSortedMap map = SmallSortedMap.create();

    @Test
    public void ordersByKeyOnly() {
        ComparableMapEntry one = new ComparableMapEntry(map, 1, "b");
        // Values are ignored: "b" sorts before "a" because key 1 is below key 2, and equal keys
        // compare as 0.
        assertTrue(one.compareTo(new ComparableMapEntry(map, 2, "a")) < 0);
        assertEquals(0, one.compareTo(new ComparableMapEntry(map, 1, "z")));
    }

    @Test
    public void followsMapEntryContract() {
        ComparableMapEntry entry = new ComparableMapEntry(map, 1, "a");
        SimpleEntry<Integer, String> same = new SimpleEntry<>(1, "a");
        assertEquals(entry, same);
        assertEquals(same, entry);
        // Map.Entry defines the hash as the key's hash XOR the value's, with null counting as 0,
        // so both classes must agree even when the value is null.
        assertEquals(same.hashCode(), entry.hashCode());
        assertNotEquals(entry, new SimpleEntry<>(1, "b"));
        assertEquals(new SimpleEntry<>(1, null).hashCode(), new ComparableMapEntry(map, 1, null).hashCode());
    }

    @Test
    public void refusesWriteOnceFrozen() {
        map.put(1, "a");
        ComparableMapEntry entry = map.getEntryAt(0);
        // setValue returns the previous value, as Map.Entry requires.
        assertEquals("a", entry.setValue("b"));
        map.immutable = true;
        assertThrows(UnsupportedOperationException.class, () -> entry.setValue("c"));
        // The refused write leaves the earlier value in place.
        assertEquals("b", entry.getValue());
    }
}
