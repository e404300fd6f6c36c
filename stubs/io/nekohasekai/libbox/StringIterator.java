// Stand-in for libbox's StringIterator (the core is not served): strings handed between the core and the platform.
package io.nekohasekai.libbox;

public interface StringIterator {
    boolean hasNext();

    String next();
}
