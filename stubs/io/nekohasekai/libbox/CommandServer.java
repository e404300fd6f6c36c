// Stand-in for libbox's CommandServer (the core is not served): runs one config and serves in-process command clients.
package io.nekohasekai.libbox;

public final class CommandServer {
    final PlatformInterface platform;

    public CommandServer(PlatformInterface platformInterface) {
        this.platform = platformInterface;
    }

    public void start() {
        throw new UnsupportedOperationException();
    }

    public void startOrReloadService(String configContent) {
        throw new UnsupportedOperationException();
    }

    public void closeService() {
        throw new UnsupportedOperationException();
    }

    public void close() {
        throw new UnsupportedOperationException();
    }
}
