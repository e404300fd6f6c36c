// Stand-in for libbox's NetworkInterfaceIterator (the core is not served): the platform's network interfaces.
package io.nekohasekai.libbox;

public interface NetworkInterfaceIterator {
    boolean hasNext();

    NetworkInterface next();
}
