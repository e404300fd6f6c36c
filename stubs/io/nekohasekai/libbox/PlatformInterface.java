// Stand-in for libbox's PlatformInterface (the core is not served): what the core asks of the platform.
package io.nekohasekai.libbox;

/**
 * Only declares methods, with no defaults, so any implementing class must supply all of them;
 * getInterfaces alone declares a checked exception.
 */
public interface PlatformInterface {
    boolean underNetworkExtension();

    boolean includeAllNetworks();

    void clearDNSCache();

    WIFIState readWIFIState();

    boolean usePlatformAutoDetectInterfaceControl();

    boolean usePlatformBridge();

    void checkPlatformShell();

    void registerMyInterface(String name);

    void autoDetectInterfaceControl(int fd);

    LocalDNSTransport localDNSTransport();

    BridgeSession createBridge(BridgeOptions options);

    int openTun(TunOptions options);

    void sendNotification(Notification notification);

    boolean usePlatformShell();

    NetworkInterfaceIterator getInterfaces() throws Exception;

    ConnectionOwner findConnectionOwner(int ipProtocol, String sourceAddress, int sourcePort, String destinationAddress, int destinationPort);

    void startDefaultInterfaceMonitor(InterfaceUpdateListener listener);

    void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener);

    void startNeighborMonitor(NeighborUpdateListener listener);

    void closeNeighborMonitor(NeighborUpdateListener listener);

    PlatformUser lookupUser(String name);

    void cancelNotification(String identifier, int typeID);

    ShellSession openShellSession(PlatformUser user, String command, StringIterator args, String secret, int cmd, int port);

    String readSystemSSHHostKey();

    String lookupSFTPServer();

    String tailscaleHostname();
}
