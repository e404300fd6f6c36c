/*
 * Exercises the platform interface and the local resolver that the core calls, using a VPN service
 * that the plugin starts during setup. Setup initializes, grants consent, starts
 * ServiceTest.CONFIG and waits 300 ms, so that running returns the service instance wrapped by
 * PlatformInterfaceImpl. The tests read the TUN builder through reflection and stub the Wi-Fi and
 * device-name settings. They also check that unsupported calls throw IllegalStateException and
 * drive DefaultNetworkHolder and the DNS callback directly.
 */
package com.mivevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import com.lantatra.sing_box.service.LocalResolver;
import com.lantatra.sing_box.service.PlatformInterfaceImpl;
import com.lantatra.sing_box.service.SingBoxVpnService;
import io.nekohasekai.libbox.ExchangeContext;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;
import unnamed.DefaultNetworkHolder;
import unnamed.DnsCallback;
import unnamed.DnsQueryState;

/** The platform interface and the local resolver as the core uses them. */
@RunWith(RobolectricTestRunner.class)
public class PlatformTest {
    private AndroidSystem system;
    private PlatformInterfaceImpl platform;

    @Before
    public void start() throws Exception {
        system = new AndroidSystem(line -> { });
        system.call("initialize", "{}");
        system.vpnConsent(true);
        system.call("start", "{\"configPath\":" + ServiceTest.config(ServiceTest.CONFIG) + "}");
        // There is no state polling here, so this fixed wait must cover the service's creation
        // before running is read.
        system.waitFor(300);
        platform = new PlatformInterfaceImpl(system.running(SingBoxVpnService.class));
    }

    @Test
    public void aTunInboundOpensTheTunFromItsOptions() throws Exception {
        // Stops the default config first so that the next start brings the service up with the TUN
        // inbound.
        system.call("stop", "{}");
        system.waitFor(300);
        String tun = "{\"inbounds\":[{\"type\":\"tun\",\"address\":[\"172.19.0.1/30\"],\"mtu\":9000,"
                + "\"auto_route\":true,\"route_address\":[\"0.0.0.0/1\"]}],\"outbounds\":[{\"type\":\"direct\"}]}";
        system.call("start", "{\"configPath\":" + ServiceTest.config(tun) + "}");
        system.waitFor(300);
        assertEquals("connected", system.call("getStatus", "{}").getString("result"));
        // The builder is read through reflection on VpnService.Builder's private fields, so the
        // checks below see the options that were actually applied.
        Object builder = AndroidSystem.TunDevice.last;
        Object config = ReflectionHelpers.getField(builder, "mConfig");
        assertEquals(9000, (int) ReflectionHelpers.getField(config, "mtu"));
        assertEquals("[172.19.0.2]", ReflectionHelpers.getField(config, "dnsServers").toString());
        assertEquals("[172.19.0.1/30]", ReflectionHelpers.getField(builder, "mAddresses").toString());
        assertEquals(1, ((List<?>) ReflectionHelpers.getField(builder, "mRoutes")).size());
        // A reload establishes a new TUN and closes the one before it.
        android.os.ParcelFileDescriptor first = ReflectionHelpers.getField(system.running(SingBoxVpnService.class), "tun");
        // A reload with no configPath still answers a null result.
        assertTrue(system.call("reload", "{}").isNull("result"));
        assertFalse(first.getFileDescriptor().valid());
    }

    @Test
    public void answersWifiAndDeviceName() {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        shadowOf(info).setBSSID("02:00:00:00:00:01");
        shadowOf(system.app().getSystemService(WifiManager.class)).setConnectionInfo(info);
        assertEquals("Home", platform.readWIFIState().getSSID());
        // A blank device_name counts as unset: a single space falls back to the manufacturer and
        // the model joined by a space.
        Settings.Global.putString(system.app().getContentResolver(), "device_name", " ");
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, platform.tailscaleHostname());
        Settings.Global.putString(system.app().getContentResolver(), "device_name", "Phone");
        assertEquals("Phone", platform.tailscaleHostname());
    }

    @Test
    public void refusesWhatItDoesNotSupport() {
        // The core sees both the exception type and its exact message, so both are checked.
        assertEquals("android: platform shell is not supported by sing_box",
                assertThrows(IllegalStateException.class, platform::checkPlatformShell).getMessage());
        assertThrows(IllegalStateException.class, () -> platform.lookupUser("root"));
        assertThrows(IllegalStateException.class, () -> platform.createBridge(null));
    }

    @Test
    public void theDefaultInterfaceMonitorGetsTheNetworkAtOnce() {
        List<String> names = new ArrayList<>();
        // The callback fires once while start runs, without waiting for a network change.
        platform.startDefaultInterfaceMonitor((name, index, expensive, constrained) -> names.add(name));
        assertEquals(1, names.size());
        // The lambda passed to close is not the one registered, yet the earlier listener still
        // stops receiving, as the unchanged count below shows.
        platform.closeDefaultInterfaceMonitor((name, index, expensive, constrained) -> { });
        DefaultNetworkHolder.onDefaultNetworkChanged(null);
        assertEquals(1, names.size());
    }

    @Test
    public void theResolverNeedsADefaultNetworkAndPassesFailingCodesOn() throws Exception {
        // Clearing the static network makes lookup fail with a fixed message before any query is
        // made.
        DefaultNetworkHolder.network = null;
        assertEquals("missing default interface", assertThrows(IllegalStateException.class,
                () -> LocalResolver.INSTANCE.lookup(new ExchangeContext(), "udp", "example.org")).getMessage());
        ExchangeContext ctx = new ExchangeContext();
        DnsQueryState state = new DnsQueryState();
        // With no records and code 3, onAnswer hands the code itself to the context and counts the
        // latch down to zero, which releases a waiting lookup.
        new DnsCallback(ctx, state, 1).onAnswer(List.of(), 3);
        assertEquals(3, ctx.answer.get());
        assertEquals(0, state.latch.getCount());
    }
}
