// Stand-in for libbox's TunOptions (the core is not served): what a tun inbound asks the platform to open (addresses and routes as prefixes).
package io.nekohasekai.libbox;

import java.util.List;

public final class TunOptions {
    final int mtu;
    final List<String> address, routeAddress;
    final String dnsServerAddress;
    final boolean autoRoute;

    TunOptions(int mtu, List<String> address, List<String> routeAddress, String dnsServerAddress, boolean autoRoute) {
        this.mtu = mtu;
        this.address = address;
        this.routeAddress = routeAddress;
        this.dnsServerAddress = dnsServerAddress;
        this.autoRoute = autoRoute;
    }

    public int getMTU() {
        return mtu;
    }

    public StringIterator getAddress() {
        return Libbox.strings(address);
    }

    public StringIterator getRouteAddress() {
        return Libbox.strings(routeAddress);
    }

    public String getDNSServerAddress() {
        return dnsServerAddress;
    }

    public boolean getAutoRoute() {
        return autoRoute;
    }
}
