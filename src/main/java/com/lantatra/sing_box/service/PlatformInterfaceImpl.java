/*
 * Connects the libbox core to Android services for one VPN service instance. TUN creation and core
 * notifications are passed to SingBoxVpnService, socket fds are protected through the service, DNS
 * is answered by LocalResolver, and default-network updates reach the core through the listener
 * stored in the static DefaultNetworkHolder. getInterfaces and findConnectionOwner translate
 * ConnectivityManager and PackageManager data into libbox records. Shell, bridge, user lookup, SSH
 * host key and SFTP requests go through unsupported, which throws IllegalStateException. Several
 * reads wrap a platform exception with ResultUtils.failure and then treat any Result.Failure as
 * null, so such errors turn into missing values.
 */
package com.lantatra.sing_box.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.system.OsConstants;
import android.util.Log;

import com.lantatra.sing_box.core.StringArray;

import io.nekohasekai.libbox.BridgeOptions;
import io.nekohasekai.libbox.BridgeSession;
import io.nekohasekai.libbox.ConnectionOwner;
import io.nekohasekai.libbox.InterfaceUpdateListener;
import io.nekohasekai.libbox.Libbox;
import io.nekohasekai.libbox.LocalDNSTransport;
import io.nekohasekai.libbox.NeighborUpdateListener;
import io.nekohasekai.libbox.NetworkInterfaceIterator;
import io.nekohasekai.libbox.Notification;
import io.nekohasekai.libbox.PlatformInterface;
import io.nekohasekai.libbox.PlatformUser;
import io.nekohasekai.libbox.ShellSession;
import io.nekohasekai.libbox.StringIterator;
import io.nekohasekai.libbox.TunOptions;
import io.nekohasekai.libbox.WIFIState;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import kotlin.KotlinNothingValueException;
import kotlin.Result;

import unnamed.ArrayUtils;
import unnamed.DefaultNetworkHolder;
import unnamed.EmptyLists;
import unnamed.ErrorReporter;
import unnamed.NullSafeStrings;
import unnamed.PlatformCompanion;
import unnamed.ResultUtils;
import unnamed.StringBlankCheck;

/**
 * Platform-interface implementation for the sing-box core. It wires system services
 * (VpnService, ConnectivityManager, WifiManager, …) into the Go core:
 * TUN setup, default-interface monitoring, connection-owner lookup and local DNS.
 */
public final class PlatformInterfaceImpl implements PlatformInterface {

    /**
     * Log tag used for the protect failure warning.
     */
    @Deprecated
    public static final String TAG = "sing_box";
    private static final PlatformCompanion companion = new PlatformCompanion();

    private final SingBoxVpnService service;
    private final Context context;
    private final ConnectivityManager connectivity;
    private final WifiManager wifiManager;

    public PlatformInterfaceImpl(SingBoxVpnService service) {
        this.service = service;
        // Only the application context is kept; the service itself is held separately for protect,
        // TUN and notification calls.
        this.context = service.getApplicationContext();
        this.connectivity = context.getSystemService(ConnectivityManager.class);
        // getSystemService can return null, a case readWIFIState checks for.
        this.wifiManager = context.getSystemService(WifiManager.class);
    }

    private String toPrefix(InterfaceAddress address) throws UnknownHostException {
        if (address.getAddress() instanceof Inet6Address) {
            return InetAddress.getByAddress(address.getAddress().getAddress()).getHostAddress() + "/" + address.getNetworkPrefixLength();
        } else {
            return address.getAddress().getHostAddress() + "/" + address.getNetworkPrefixLength();
        }
    }

    /**
     * Always throws, e.g. unsupported("bridge") fails with "android: bridge is not supported by
     * sing_box"; the KotlinNothingValueException thrown after each call is never reached.
     */
    private Void unsupported(String message) {
        throw new IllegalStateException("android: " + message + " is not supported by sing_box");
    }

    @Override
    public boolean underNetworkExtension() {
        return false;
    }

    @Override
    public boolean includeAllNetworks() {
        return false;
    }

    @Override
    public void clearDNSCache() {
    }

    @Override
    public WIFIState readWIFIState() {
        // Returns null when there is no WifiManager, when getConnectionInfo throws or when it
        // yields null; otherwise a state is always returned.
        Object wifiInfo;
        WifiManager manager = wifiManager;
        try {
            wifiInfo = manager != null ? manager.getConnectionInfo() : null;
        } catch (Throwable e) {
            wifiInfo = ResultUtils.failure(e);
        }
        if (wifiInfo instanceof Result.Failure) wifiInfo = null;
        WifiInfo wifi = (WifiInfo) wifiInfo;
        if (wifi == null) return null;
        String ssid = wifi.getSSID();
        String bssid;
        if (ssid == null) {
            ssid = "";
            return new WIFIState(ssid, "");
        }
        // A null SSID or the placeholder "<unknown ssid>" yields empty SSID and BSSID strings
        // without reading the BSSID.
        if (ssid.equals("<unknown ssid>")) {
            ssid = "";
            return new WIFIState(ssid, "");
        }
        // Strips surrounding quotes, so "HomeNet" in quotes becomes HomeNet; the length check
        // keeps a lone quote character, which both starts and ends with a quote, from reaching
        // substring(1, 0) and throwing.
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        bssid = wifi.getBSSID();
        return new WIFIState(ssid, bssid != null ? bssid : "");
    }

    @Override
    public boolean usePlatformAutoDetectInterfaceControl() {
        return true;
    }

    @Override
    public boolean usePlatformBridge() {
        return false;
    }

    @Override
    public void checkPlatformShell() {
        unsupported("platform shell");
        throw new KotlinNothingValueException();
    }

    @Override
    public void registerMyInterface(String name) {
    }

    @Override
    public void autoDetectInterfaceControl(int fd) {
        // A false result from protect is only logged; no exception reaches the core.
        if (!service.protect(fd)) {
            Log.w(TAG, "protect(" + fd + ") failed");
        }
    }

    @Override
    public LocalDNSTransport localDNSTransport() {
        return LocalResolver.INSTANCE;
    }

    @Override
    public BridgeSession createBridge(BridgeOptions options) {
        unsupported("bridge");
        throw new KotlinNothingValueException();
    }

    @Override
    public int openTun(TunOptions options) {
        // getClass() serves as a null check, throwing NullPointerException before the service is
        // called; the same idiom appears in other methods here.
        options.getClass();
        return service.openTun$com_lantatra_sing_box_sing_box_release(options);
    }

    @Override
    public void sendNotification(Notification notification) {
        notification.getClass();
        service.showCoreNotification$com_lantatra_sing_box_sing_box_release(notification);
    }

    @Override
    public boolean usePlatformShell() {
        return false;
    }

    @Override
    public NetworkInterfaceIterator getInterfaces() throws SocketException, UnknownHostException {
        Object result;
        try {
            // The java.net interface list is read once; if it is null or the read throws, an empty
            // list is used, so every network is then skipped for lack of a name match.
            Enumeration<NetworkInterface> enumeration = NetworkInterface.getNetworkInterfaces();
            result = enumeration != null ? Collections.list(enumeration) : null;
        } catch (Throwable e) {
            result = ResultUtils.failure(e);
        }
        if (result instanceof Result.Failure) result = null;
        List interfaces = (List) result;
        if (interfaces == null) interfaces = EmptyLists.INSTANCE;
        List list = new ArrayList();
        // Records are built from ConnectivityManager networks, not from java.net interfaces, so an
        // interface with no network, or a network lacking link properties, capabilities, an
        // interface name or a java.net match, produces no record.
        Network[] networkArray = connectivity.getAllNetworks();
        for (Network network : networkArray) {
            LinkProperties linkProps = connectivity.getLinkProperties(network);
            if (linkProps == null) continue;
            NetworkCapabilities caps = connectivity.getNetworkCapabilities(network);
            if (caps == null) continue;
            String name = linkProps.getInterfaceName();
            if (name == null) continue;
            // Linear search by name; the first interface with the same name wins.
            Iterator ifaceIterator = interfaces.iterator();
            NetworkInterface iface = null;
            while (ifaceIterator.hasNext()) {
                NetworkInterface candidate = (NetworkInterface) ifaceIterator.next();
                if (NullSafeStrings.equal(candidate.getName(), name)) {
                    iface = candidate;
                    break;
                }
            }
            if (iface == null) continue;
            io.nekohasekai.libbox.NetworkInterface box = new io.nekohasekai.libbox.NetworkInterface();
            box.setName(name);
            box.setIndex(iface.getIndex());
            try {
                box.setMTU(iface.getMTU());
            } catch (Throwable e) {
                // The MTU is optional; failures to read it are ignored.
            }
            // DNS servers come from the network's link properties, converted to address strings.
            List<InetAddress> dnsServers = linkProps.getDnsServers();
            List dnsList = new ArrayList();
            for (InetAddress addr : dnsServers) {
                String host = addr.getHostAddress();
                if (host != null) dnsList.add(host);
            }
            box.setDNSServer(new StringArray(dnsList));
            Collection gatewayRoutes = (List) linkProps.getRoutes();
            List filtered = new ArrayList();
            for (Object routeObj : gatewayRoutes) {
                RouteInfo route = (RouteInfo) routeObj;
                if (route.getDestination().getPrefixLength() == 0) filtered.add(routeObj);
            }
            Collection rawGatewayList = new ArrayList();
            for (Object inetObj : filtered) {
                InetAddress gateway = ((RouteInfo) inetObj).getGateway();
                if (gateway != null) rawGatewayList.add(gateway);
            }
            Collection cleanedGateways = new ArrayList();
            for (Object addrObj : rawGatewayList) {
                if (!((InetAddress) addrObj).isAnyLocalAddress()) cleanedGateways.add(addrObj);
            }
            Collection gatewayStrings = new ArrayList();
            for (Object addrObj : cleanedGateways) {
                String host = ((InetAddress) addrObj).getHostAddress();
                if (host != null) gatewayStrings.add(host);
            }
            box.setGateway(new StringArray((List) gatewayStrings));
            // Transport checks run in order, so a network reporting both Wi-Fi and cellular gets
            // 0; any transport other than the three listed gets 3.
            int type = (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? 0
                    : caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? 1
                    : caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? 2 : 3);
            box.setType(type);
            List addresses = iface.getInterfaceAddresses();
            List inetList = new ArrayList(addresses.size());
            Iterator addrIterator = addresses.iterator();
            while (addrIterator.hasNext()) {
                // toPrefix may throw UnknownHostException, which leaves this method and discards
                // the whole list.
                inetList.add(toPrefix((InterfaceAddress) addrIterator.next()));
            }
            box.setAddresses(new StringArray(inetList));
            int flags = 0;
            if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                // UP and RUNNING come from the INTERNET capability, not from the interface's own
                // state, so a network without that capability gets neither flag even if the
                // interface is active.
                flags |= OsConstants.IFF_UP | OsConstants.IFF_RUNNING;
            }
            if (iface.isLoopback()) flags |= OsConstants.IFF_LOOPBACK;
            if (iface.isPointToPoint()) flags |= OsConstants.IFF_POINTOPOINT;
            if (iface.supportsMulticast()) flags |= OsConstants.IFF_MULTICAST;
            box.setFlags(flags);
            // Metered means the network lacks NOT_METERED.
            box.setMetered(!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED));
            list.add(box);
        }
        // The list is complete before the iterator is returned, so later network changes do not
        // affect an iteration in progress.
        final Iterator iterator = list.iterator();
        return new NetworkInterfaceIterator() {
            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public io.nekohasekai.libbox.NetworkInterface next() {
                return (io.nekohasekai.libbox.NetworkInterface) iterator.next();
            }
        };
    }

    @Override
    public ConnectionOwner findConnectionOwner(int ipProtocol, String sourceAddress, int sourcePort, String destAddress, int destPort) {
        sourceAddress.getClass();
        destAddress.getClass();
        ConnectionOwner box;
        // From API 29 the owning UID comes from ConnectivityManager, and INVALID_UID is reported
        // and turned into a null result; older releases fall back to the lookup in Libbox.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            int uid = connectivity.getConnectionOwnerUid(ipProtocol, new InetSocketAddress(sourceAddress, sourcePort), new InetSocketAddress(destAddress, destPort));
            if (uid == Process.INVALID_UID) {
                ErrorReporter.report("android: connection owner not found");
                return null;
            }
            box = new ConnectionOwner();
            box.setUserId(uid);
        } else {
            box = Libbox.findConnectionOwner(ipProtocol, sourceAddress, sourcePort, destAddress, destPort);
        }
        // The UID is mapped to its packages; the first becomes the user name and all of them go
        // into the package list, so a UID with no packages gives an empty name and an empty list.
        String[] packages = context.getPackageManager().getPackagesForUid((int) box.getUserId());
        List packageList = packages != null ? ArrayUtils.toList(packages) : null;
        if (packageList == null) packageList = EmptyLists.INSTANCE;
        String packageName = null;
        if (!packageList.isEmpty()) packageName = (String) packageList.get(0);
        if (packageName == null) packageName = "";
        box.setUserName(packageName);
        box.setAndroidPackageNames(new StringArray(packageList));
        return box;
    }

    @Override
    public void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) {
        listener.getClass();
        // The listener is stored before onDefaultNetworkChanged is called with the current
        // network, so that call already sees the new listener.
        DefaultNetworkHolder.listener = listener;
        DefaultNetworkHolder.onDefaultNetworkChanged(DefaultNetworkHolder.network);
    }

    @Override
    public void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) {
        listener.getClass();
        // Clears the stored listener whatever listener is passed; the argument is only
        // null-checked.
        DefaultNetworkHolder.listener = null;
    }

    /**
     * Neighbor monitoring does nothing; no listener is stored.
     */
    @Override
    public void startNeighborMonitor(NeighborUpdateListener listener) {
    }

    @Override
    public void closeNeighborMonitor(NeighborUpdateListener listener) {
    }

    @Override
    public PlatformUser lookupUser(String name) {
        unsupported("user lookup");
        throw new KotlinNothingValueException();
    }

    @Override
    public void cancelNotification(String identifier, int typeID) {
        identifier.getClass();
        service.cancelCoreNotification$com_lantatra_sing_box_sing_box_release(identifier, typeID);
    }

    @Override
    public ShellSession openShellSession(PlatformUser user, String command, StringIterator args, String secret, int cmd, int port) {
        unsupported("shell sessions");
        throw new KotlinNothingValueException();
    }

    @Override
    public String readSystemSSHHostKey() {
        unsupported("system SSH host key");
        throw new KotlinNothingValueException();
    }

    @Override
    public String lookupSFTPServer() {
        unsupported("SFTP server");
        throw new KotlinNothingValueException();
    }

    @Override
    public String tailscaleHostname() {
        Object name;
        try {
            // Reads the device name from global settings; a failure, null or blank value falls
            // back to the manufacturer and model joined by a space.
            name = Settings.Global.getString(context.getContentResolver(), "device_name");
        } catch (Throwable e) {
            name = ResultUtils.failure(e);
        }
        if (name instanceof Result.Failure) name = null;
        String deviceName = (String) name;
        return deviceName != null && !StringBlankCheck.isBlank(deviceName) ? deviceName : Build.MANUFACTURER + " " + Build.MODEL;
    }
}
