// Stand-in for libbox's InterfaceUpdateListener (the core is not served): the core's listener for default interface changes (index -1: none).
package io.nekohasekai.libbox;

public interface InterfaceUpdateListener {
    void updateDefaultInterface(String interfaceName, int interfaceIndex, boolean isExpensive, boolean isConstrained);
}
