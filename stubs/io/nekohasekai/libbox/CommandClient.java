// Stand-in for libbox's CommandClient (the core is not served): an in-process client of the command server.
package io.nekohasekai.libbox;

public final class CommandClient {
    final CommandClientHandler handler;
    final CommandClientOptions options;

    CommandClient(CommandClientHandler handler, CommandClientOptions options) {
        this.handler = handler;
        this.options = options;
    }

    public void connect() {
        throw new UnsupportedOperationException();
    }

    public void disconnect() {
        throw new UnsupportedOperationException();
    }

    public void setClashMode(String mode) {
        throw new UnsupportedOperationException();
    }

    public void setGroupExpand(String groupTag, boolean isExpand) {
        throw new UnsupportedOperationException();
    }

    public void closeConnection(String id) {
        throw new UnsupportedOperationException();
    }

    public void closeConnections() {
        throw new UnsupportedOperationException();
    }

    public void selectOutbound(String groupTag, String outboundTag) {
        throw new UnsupportedOperationException();
    }

    public void urlTest(String groupTag) {
        throw new UnsupportedOperationException();
    }

    public void clearLogs() {
        throw new UnsupportedOperationException();
    }

    public STUNTestSession startSTUNTest(String server, String outboundTag, STUNTestHandler handler) {
        throw new UnsupportedOperationException();
    }
}
