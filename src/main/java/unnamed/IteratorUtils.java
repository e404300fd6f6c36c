/*
 * Drains a StringIterator into a new list in iteration order. The iterator is used up, and an
 * empty one gives an empty list.
 */
package unnamed;

import io.nekohasekai.libbox.StringIterator;

import java.util.ArrayList;
import java.util.List;

public final class IteratorUtils {
    private IteratorUtils() {
    }

    public static List<String> toList(StringIterator iterator) {
        List<String> list = new ArrayList<>();
        while (iterator.hasNext()) list.add(iterator.next());
        return list;
    }
}
