// Stand-in for libbox's ConnectionEvent (the core is not served): one connection event (type Libbox.ConnectionEventNew/Update/Closed).
package io.nekohasekai.libbox;

public final class ConnectionEvent {
    final int type;
    final Connection connection;

    ConnectionEvent(int type, Connection connection) {
        this.type = type;
        this.connection = connection;
    }

    public int getType() {
        return type;
    }

    public String getID() {
        return connection.id;
    }

    public Connection getConnection() {
        return connection;
    }
}
