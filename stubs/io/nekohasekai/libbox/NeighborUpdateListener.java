// Stand-in for libbox's NeighborUpdateListener (the core is not served): the core's neighbor table listener (the stand-in starts no neighbor monitor).
package io.nekohasekai.libbox;

public interface NeighborUpdateListener {
}
