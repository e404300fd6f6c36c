// Stand-in for libbox's Connection (the core is not served): a snapshot of one connection through the core (times in ms, traffic in bytes).
package io.nekohasekai.libbox;

import java.io.Closeable;
import java.util.List;

public final class Connection implements Cloneable {
    String id, inbound, inboundType, source, destination, outbound = "", outboundType = "";
    List<String> chain = List.of();
    long createdAt, closedAt, uplinkTotal, downlinkTotal;
    Closeable[] sockets = {};

    Connection copy() {
        try {
            return (Connection) clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public String getID() {
        return id;
    }

    public String getInbound() {
        return inbound;
    }

    public String getInboundType() {
        return inboundType;
    }

    public String getSource() {
        return source;
    }

    public String getDestination() {
        return destination;
    }

    public String getOutbound() {
        return outbound;
    }

    public StringIterator getChain() {
        return Libbox.strings(chain);
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public long getClosedAt() {
        return closedAt;
    }

    public long getUplinkTotal() {
        return uplinkTotal;
    }

    public long getDownlinkTotal() {
        return downlinkTotal;
    }
}
