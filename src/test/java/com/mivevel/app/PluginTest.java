/*
 * Sends the plugin's method calls through AndroidSystem the way Dart does, then checks the
 * replies, the stored preferences and the effects on the system. Each reply is a JSON line holding
 * either a result or an error object, and the error helper pulls out its code. Calls such as
 * getStatus and storageRead refuse with NOT_INITIALIZED until initialize has run, so most tests
 * begin with it. Calls that wait on the user are sent without waiting for a reply: VPN consent,
 * notification permission and adding the tile. The main looper is then pumped, the user's answer
 * is simulated, and await finds the reply from the line count recorded before the call.
 */
package com.mivevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.StatusBarManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;
import com.lantatra.sing_box.service.SingBoxTileService;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The plugin's method calls, as Dart sends them to the app that MainActivity starts. */
@RunWith(RobolectricTestRunner.class)
public class PluginTest {
    private AndroidSystem system;

    @Before
    public void start() {
        system = new AndroidSystem(line -> { });
    }

    private String error(JSONObject reply) throws Exception {
        return reply.getJSONObject("error").getString("code");
    }

    private SharedPreferences preferences() {
        // This is the preferences file that the service and the tile read, so values checked here
        // are the ones they act on.
        return system.app().getSharedPreferences("sing_box_service", Context.MODE_PRIVATE);
    }

    @Test
    public void answersThePlatformVersionAndNothingElseBeforeInitialize() throws Exception {
        assertEquals("Android 15", system.call("getPlatformVersion", "{}").getString("result"));
        assertEquals("NOT_INITIALIZED", error(system.call("getStatus", "{}")));
        assertEquals("NOT_INITIALIZED", error(system.call("storageRead", "{\"key\":\"a\"}")));
    }

    @Test
    public void initializeStoresTheOptionsAndAnswersTheCore() throws Exception {
        // Only the options given are stored: the notification content falls back to "Connected",
        // and showTraffic is stored as false from the android block.
        JSONObject result = system.call("initialize", "{\"logMaxLines\":50,\"debug\":true,"
                + "\"android\":{\"notificationTitle\":\"Tunnel\",\"showTrafficInNotification\":false}}").getJSONObject("result");
        assertEquals("disconnected", result.getString("status"));
        assertTrue(result.getString("workingDirectory").endsWith("/sing-box"));
        assertFalse(result.getString("singBoxVersion").isEmpty());
        assertEquals(50, preferences().getInt("logMaxLines", 0));
        assertEquals("Tunnel", preferences().getString("notification.title", null));
        assertEquals("Connected", preferences().getString("notification.content", null));
        assertFalse(preferences().getBoolean("notification.showTraffic", true));
        assertEquals("disconnected", system.call("getStatus", "{}").getString("result"));
        assertTrue(system.call("getStartedAt", "{}").isNull("result"));
    }

    @Test
    public void checksAndFormatsConfigs() throws Exception {
        system.call("initialize", "{}");
        // The config travels as a JSON string inside the arguments, which is why the quotes are
        // escaped; a result key, even a null one, means the config passed.
        assertTrue(system.call("checkConfig", "{\"config\":\"{\\\"outbounds\\\":[{\\\"type\\\":\\\"direct\\\"}]}\"}").has("result"));
        String formatted = system.call("formatConfig", "{\"config\":\"{\\\"log\\\":{}}\"}").getString("result");
        assertTrue(formatted, formatted.contains("\n") && new JSONObject(formatted).has("log"));
        // A top-level array and a truncated object both fail as INVALID_CONFIG, while a missing
        // config argument is INVALID_ARGUMENT.
        assertEquals("INVALID_CONFIG", error(system.call("checkConfig", "{\"config\":\"[1]\"}")));
        assertEquals("INVALID_CONFIG", error(system.call("formatConfig", "{\"config\":\"{\"}")));
        assertEquals("INVALID_ARGUMENT", error(system.call("checkConfig", "{}")));
    }

    @Test
    public void asksForVpnConsentOnceAtATime() throws Exception {
        system.call("initialize", "{}");
        assertFalse(system.call("hasVpnPermission", "{}").getBoolean("result"));
        // Lines before this index belong to earlier calls; await starts here so it cannot match an
        // old reply.
        int from = system.lines.size();
        system.dart.call("requestVpnPermission", "{}");
        system.pump();
        // A second request made while the first is still pending is refused with INTERNAL, not
        // queued.
        assertEquals("INTERNAL", error(system.call("requestVpnPermission", "{}")));
        system.vpnConsent(true);
        assertTrue(system.await(from, l -> l.optString("method").equals("requestVpnPermission") && l.has("result"))
                .getBoolean("result"));
        assertTrue(system.call("hasVpnPermission", "{}").getBoolean("result"));
        // Once consent is granted, a new request answers true directly.
        assertTrue(system.call("requestVpnPermission", "{}").getBoolean("result"));
    }

    @Test
    public void deniedVpnConsentAnswersFalse() throws Exception {
        system.call("initialize", "{}");
        int from = system.lines.size();
        system.dart.call("requestVpnPermission", "{}");
        system.pump();
        system.vpnConsent(false);
        // No result check is needed in the matcher, because a denial still arrives as a result
        // line, holding false.
        assertFalse(system.await(from, l -> l.optString("method").equals("requestVpnPermission")).getBoolean("result"));
    }

    @Test
    public void opensTheSystemVpnSettings() throws Exception {
        system.call("initialize", "{}");
        system.call("openVpnSettings", "{}");
        assertEquals(Settings.ACTION_VPN_SETTINGS, shadowOf(system.activity).getNextStartedActivity().getAction());
    }

    @Test
    public void theNotificationPermissionIsAnsweredByTheUser() throws Exception {
        system.call("initialize", "{}");
        assertFalse(system.call("hasNotificationPermission", "{}").getBoolean("result"));
        // A denial, then a second request that the user allows.
        for (boolean allow : new boolean[] {false, true}) {
            int from = system.lines.size();
            system.dart.call("requestNotificationPermission", "{}");
            system.pump();
            system.notificationPermission(allow);
            // Both rounds answer the same method, so from is read again in each round to skip the
            // first round's reply.
            assertEquals(allow, system.await(from, l -> l.optString("method").equals("requestNotificationPermission")).getBoolean("result"));
        }
    }

    @Test
    public void serviceOptionsStoreTheBootFlagAndSwitchTheTile() throws Exception {
        system.call("initialize", "{}");
        ComponentName tile = new ComponentName(system.app(), SingBoxTileService.class);
        // One call sets both options: startOnBoot is stored, and quickSettingsTile false disables
        // the tile's component.
        system.call("setServiceOptions", "{\"startOnBoot\":true,\"quickSettingsTile\":false}");
        assertTrue(preferences().getBoolean("startOnBoot", false));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                system.app().getPackageManager().getComponentEnabledSetting(tile));
        // Sending only quickSettingsTile true switches the component back to enabled.
        system.call("setServiceOptions", "{\"quickSettingsTile\":true}");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                system.app().getPackageManager().getComponentEnabledSetting(tile));
    }

    @Test
    public void addingTheTileStoresItsLabelAndAsksTheStatusBar() throws Exception {
        system.call("initialize", "{}");
        int from = system.lines.size();
        system.dart.call("requestAddQuickSettingsTile", "{\"label\":\"VPN\"}");
        system.pump();
        // Simulates the status bar's answer to the add request; TILE_ADD_REQUEST_RESULT_TILE_ADDED
        // comes back as the string "added".
        system.addTileAnswer(StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED);
        assertEquals("added", system.await(from, l -> l.optString("method").equals("requestAddQuickSettingsTile"))
                .getString("result"));
        // Besides answering, the call stores the label for the tile to show and records that the
        // tile is on.
        assertEquals("VPN", preferences().getString("tileLabel", null));
        assertTrue(preferences().getBoolean("quickSettingsTile", false));
    }

    @Test
    public void storageWritesReadsAndRemoves() throws Exception {
        system.call("initialize", "{}");
        system.call("storageWrite", "{\"key\":\"k\",\"value\":\"v\"}");
        assertEquals("v", system.call("storageRead", "{\"key\":\"k\"}").getString("result"));
        // Writing null removes the key, so the read then answers null instead of a string.
        system.call("storageWrite", "{\"key\":\"k\",\"value\":null}");
        assertTrue(system.call("storageRead", "{\"key\":\"k\"}").isNull("result"));
        // With no config saved, getLastConfig answers an empty string, not null.
        assertEquals("", system.call("getLastConfig", "{}").getString("result"));
    }
}
