// Stand-in for libbox's NetworkInterface (the core is not served): a network interface the platform reports (type: 0 Wi-Fi, 1 cellular, 2 Ethernet, 3 other).
package io.nekohasekai.libbox;

public final class NetworkInterface {
    String name;
    int index, mtu, type, flags;
    boolean metered;
    StringIterator dnsServer, gateway, addresses;

    public void setName(String name) {
        this.name = name;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setMTU(int mtu) {
        this.mtu = mtu;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setMetered(boolean metered) {
        this.metered = metered;
    }

    public void setDNSServer(StringIterator dnsServer) {
        this.dnsServer = dnsServer;
    }

    public void setGateway(StringIterator gateway) {
        this.gateway = gateway;
    }

    public void setAddresses(StringIterator addresses) {
        this.addresses = addresses;
    }
}
