// Stand-in for libbox's StatusMessage (the core is not served): the core's status: memory, goroutines (threads), connections, traffic (bytes, per second and total).
package io.nekohasekai.libbox;

/**
 * Holds values fixed at construction, passed in a different order from the field declarations;
 * each getter returns its field unchanged.
 */
public final class StatusMessage {
    final long memory, uplink, downlink, uplinkTotal, downlinkTotal;
    final int goroutines, connectionsIn, connectionsOut;
    final boolean trafficAvailable;

    StatusMessage(long memory, int goroutines, int connectionsIn, int connectionsOut, boolean trafficAvailable,
                  long uplink, long downlink, long uplinkTotal, long downlinkTotal) {
        this.memory = memory;
        this.goroutines = goroutines;
        this.connectionsIn = connectionsIn;
        this.connectionsOut = connectionsOut;
        this.trafficAvailable = trafficAvailable;
        this.uplink = uplink;
        this.downlink = downlink;
        this.uplinkTotal = uplinkTotal;
        this.downlinkTotal = downlinkTotal;
    }

    public long getMemory() {
        return memory;
    }

    public int getGoroutines() {
        return goroutines;
    }

    public int getConnectionsIn() {
        return connectionsIn;
    }

    public int getConnectionsOut() {
        return connectionsOut;
    }

    public boolean getTrafficAvailable() {
        return trafficAvailable;
    }

    public long getUplink() {
        return uplink;
    }

    public long getDownlink() {
        return downlink;
    }

    public long getUplinkTotal() {
        return uplinkTotal;
    }

    public long getDownlinkTotal() {
        return downlinkTotal;
    }
}
