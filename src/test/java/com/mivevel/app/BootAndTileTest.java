/*
 * Checks, under Robolectric, that the boot and package-replaced broadcasts start the VPN service
 * only when a saved config, VPN consent and the stored flags allow it, and that the quick settings
 * tile shows and toggles the connection state. Each test uses a fresh AndroidSystem that has
 * already answered initialize. Where the start path needs a config, the test saves
 * ServiceTest.CONFIG as the last config and then polls VpnStateHolder until the expected label
 * appears. A skipped start is detected through the exact message logged under the sing_box tag.
 */
package com.mivevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import com.lantatra.sing_box.service.SingBoxTileService;
import com.lantatra.sing_box.service.SingBoxVpnService;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import unnamed.VpnStateHolder;

/** Starting on boot, and the quick settings tile. */
@RunWith(RobolectricTestRunner.class)
public class BootAndTileTest {
    private AndroidSystem system;

    @Before
    public void start() throws Exception {
        system = new AndroidSystem(line -> { });
        system.call("initialize", "{}");
    }

    private void saveConfig() throws Exception {
        unnamed.PluginSupportKt.saveLastConfig(system.app(), ServiceTest.CONFIG);
    }

    /**
     * Polls every 20 ms for up to ten seconds and then asserts, so a state that never arrives
     * fails with the label actually reached instead of hanging the test.
     */
    private void awaitState(String label) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (!VpnStateHolder.current.state.label.equals(label) && System.currentTimeMillis() < end) system.waitFor(20);
        assertEquals(label, VpnStateHolder.current.state.label);
    }

    private boolean logged(String message) {
        // Compares whole messages for equality, and any matching log from earlier in the same test
        // also counts.
        return ShadowLog.getLogsForTag("sing_box").stream().anyMatch(l -> l.msg.equals(message));
    }

    @Test
    public void bootStartsTheServiceWhenAskedTo() throws Exception {
        system.call("setServiceOptions", "{\"startOnBoot\":true}");
        saveConfig();
        system.vpnConsent(true);
        system.broadcast(Intent.ACTION_BOOT_COMPLETED);
        awaitState("connected");
        assertNotNull(system.running(SingBoxVpnService.class));
    }

    @Test
    public void bootIsSkippedWithoutConsentOrConfig() throws Exception {
        system.call("setServiceOptions", "{\"startOnBoot\":true}");
        system.vpnConsent(true);
        system.broadcast(Intent.ACTION_BOOT_COMPLETED);
        // The skipped path gives no signal that it is finished, so a fixed wait gives the receiver
        // time to log before the check.
        system.waitFor(300);
        assertTrue(logged("boot start skipped: no last config"));
        saveConfig();
        system.vpnConsent(false);
        // VpnService.prepare returns null once consent is given and an Intent otherwise, so a
        // non-null prepare result makes the receiver see the permission as missing.
        org.robolectric.shadows.ShadowVpnService.setPrepareResult(new Intent());
        system.broadcast(Intent.ACTION_BOOT_COMPLETED);
        system.waitFor(300);
        assertTrue(logged("boot start skipped: VPN permission not granted"));
        assertNull(system.running(SingBoxVpnService.class));
    }

    @Test
    public void aPackageReplaceStartsOnlyWhatWasRunning() throws Exception {
        system.call("setServiceOptions", "{\"startOnBoot\":true}");
        saveConfig();
        system.vpnConsent(true);
        system.broadcast(Intent.ACTION_MY_PACKAGE_REPLACED);
        system.waitFor(300);
        // With startOnBoot set but no wasRunning flag, a package replace must leave the service
        // stopped.
        assertNull(system.running(SingBoxVpnService.class));
        // Writes the flag the service sets while running, in the file it uses; commit is
        // synchronous, so the next broadcast already sees a VPN that was up before the update.
        system.app().getSharedPreferences("sing_box_service", Context.MODE_PRIVATE).edit().putBoolean("wasRunning", true).commit();
        system.broadcast(Intent.ACTION_MY_PACKAGE_REPLACED);
        awaitState("connected");
    }

    @Test
    public void theTileShowsTheStateAndTogglesTheService() throws Exception {
        system.app().getSharedPreferences("sing_box_service", Context.MODE_PRIVATE).edit().putString("tileLabel", "Tunnel").commit();
        TileService tile = system.tile(SingBoxTileService.class);
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        assertEquals("Tunnel", tile.getQsTile().getLabel());
        // Without consent the click opens the app.
        tile.onClick();
        // getNextStartedService and getNextStartedActivity each take an entry off the shadow's
        // queue, so these checks see only what this click started.
        assertNull(shadowOf(system.app()).getNextStartedService());
        assertEquals(MainActivity.class.getName(), shadowOf(system.app()).getNextStartedActivity().getComponent().getClassName());
        saveConfig();
        system.vpnConsent(true);
        // With a config and consent in place, each click toggles: the first connects and turns the
        // tile active, and the second disconnects and turns it inactive.
        tile.onClick();
        awaitState("connected");
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
        tile.onClick();
        awaitState("disconnected");
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
    }

    @Test
    public void aLockedDeviceRunsTheClickAfterUnlock() throws Exception {
        saveConfig();
        system.vpnConsent(true);
        // The device is locked when the click arrives, and reaching connected shows that the click
        // still takes effect.
        system.setLocked(true, SingBoxTileService.class);
        system.tile(SingBoxTileService.class).onClick();
        awaitState("connected");
    }
}
