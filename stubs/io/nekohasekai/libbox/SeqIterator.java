// Stand-in for libbox's SeqIterator (the core is not served): the base of the core's typed iterators.
package io.nekohasekai.libbox;

import java.util.Iterator;

public class SeqIterator<T> {
    private final Iterator<T> items;

    SeqIterator(Iterable<T> items) {
        this.items = items.iterator();
    }

    public boolean hasNext() {
        return items.hasNext();
    }

    public T next() {
        return items.next();
    }
}
