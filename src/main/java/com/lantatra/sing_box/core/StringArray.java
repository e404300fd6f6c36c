/*
 * Adapts a Java List to libbox's StringIterator by taking one iterator at construction, so the
 * values are walked once and hasNext then stays false.
 */
package com.lantatra.sing_box.core;

import io.nekohasekai.libbox.StringIterator;
import java.util.Iterator;
import java.util.List;

/** A list of strings handed to the core. */
public final class StringArray implements StringIterator {
    private final Iterator<?> iterator;

    public StringArray(List<?> values) {
        this.iterator = values.iterator();
    }

    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }

    @Override
    public String next() {
        return (String) iterator.next();
    }
}
