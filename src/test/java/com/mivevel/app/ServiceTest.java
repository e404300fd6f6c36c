/*
 * Drives the VPN service through the plugin's start, reload and stop calls and checks the state it
 * reports, its foreground notification and what it keeps in the sing_box_service preferences.
 * Setup initializes with a notification title and a session name. It also registers a
 * VpnStateHolder listener that appends each ConnectionState to a copy-on-write list, so the
 * appends and the test's reads need no locking. CONFIG and the config helper are shared with the
 * other test classes, which pass a quoted config string as configPath. startService and
 * awaitStatus wait on VpnStateHolder and then confirm the state through getStatus.
 */
package com.mivevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import com.lantatra.sing_box.service.SingBoxVpnService;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import unnamed.ConnectionState;
import unnamed.VpnStateHolder;

/** The VPN service as the plugin starts, reloads and stops it. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    /**
     * A direct outbound plus a selector whose only member is direct; the reload test renames the
     * selector tag to make a different config.
     */
    static final String CONFIG = "{\"outbounds\":[{\"type\":\"direct\",\"tag\":\"direct\"},"
            + "{\"type\":\"selector\",\"tag\":\"proxy\",\"outbounds\":[\"direct\"]}]}";
    private AndroidSystem system;
    private final List<ConnectionState> states = new CopyOnWriteArrayList<>();

    @Before
    public void start() throws Exception {
        system = new AndroidSystem(line -> { });
        system.call("initialize", "{\"android\":{\"notificationTitle\":\"My VPN\",\"sessionName\":\"Work\"}}");
        // The listener returns Unit because it is a Kotlin function type.
        VpnStateHolder.listeners.add(state -> {
            states.add(state.state);
            return kotlin.Unit.INSTANCE;
        });
    }

    static String config(String json) {
        // JSONObject.quote wraps the config in quotes and escapes it, so the whole config text
        // sits in the configPath field.
        return JSONObject.quote(json);
    }

    private JSONObject startService() throws Exception {
        system.vpnConsent(true);
        JSONObject reply = system.call("start", "{\"configPath\":" + config(CONFIG) + "}");
        awaitStatus("connected");
        return reply;
    }

    private void awaitStatus(String label) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (!VpnStateHolder.current.state.label.equals(label) && System.currentTimeMillis() < end) system.waitFor(20);
        assertEquals(label, system.call("getStatus", "{}").getString("result"));
    }

    @Test
    public void startRunsTheConfigInTheForeground() throws Exception {
        assertTrue(startService().isNull("result"));
        // The list must be exactly Starting then Started, which shows that no other state was
        // passed through on the way up.
        assertEquals(List.of(ConnectionState.Starting, ConnectionState.Started), states);
        assertTrue(system.call("getStartedAt", "{}").getLong("result") > 0);
        SingBoxVpnService service = system.running(SingBoxVpnService.class);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // While the screen is on, the notification shows the traffic.
        system.waitFor(1500);
        android.os.Bundle extras = shadowOf(system.app().getSystemService(NotificationManager.class)).getNotification(23308).extras;
        String text = extras.getCharSequence("android.text").toString();
        // The text is the session name, a middle dot and then the rates, so it starts with "Work ·
        // " and includes a per-second figure.
        assertTrue(text, text.startsWith("Work · ") && text.contains("/s"));
        assertEquals("My VPN", extras.getCharSequence("android.title").toString());
        assertEquals(CONFIG, system.call("getLastConfig", "{}").getString("result"));
        // The service sets wasRunning while it runs; BootAndTileTest relies on the same flag for a
        // package replace.
        assertTrue(system.app().getSharedPreferences("sing_box_service", Context.MODE_PRIVATE).getBoolean("wasRunning", false));
        // The notification's Stop action stops the VPN.
        shadowOf(system.app().getSystemService(NotificationManager.class)).getNotification(23308).actions[0].actionIntent.send();
        awaitStatus("disconnected");
    }

    @Test
    public void startRefusesABadConfigAndMissingConsent() throws Exception {
        system.vpnConsent(true);
        // Here configPath is the unterminated text "{", which fails to parse.
        assertEquals("INVALID_CONFIG", system.call("start", "{\"configPath\":\"{\"}").getJSONObject("error").getString("code"));
        system.vpnConsent(false);
        // A non-null prepare intent means consent is not yet given, so start is refused.
        org.robolectric.shadows.ShadowVpnService.setPrepareResult(new android.content.Intent());
        assertEquals("PERMISSION_DENIED", system.call("start", "{\"configPath\":" + config(CONFIG) + "}")
                .getJSONObject("error").getString("code"));
        assertEquals("disconnected", system.call("getStatus", "{}").getString("result"));
    }

    @Test
    public void reloadRunsTheNewConfigWhileStarted() throws Exception {
        // Before any start, reload has no service to act on and answers NOT_RUNNING.
        assertEquals("NOT_RUNNING", system.call("reload", "{}").getJSONObject("error").getString("code"));
        startService();
        // Renaming the selector tag gives a config that differs from CONFIG, so getLastConfig
        // shows which one was stored.
        String next = CONFIG.replace("\"proxy\"", "\"next\"");
        assertTrue(system.call("reload", "{\"configPath\":" + config(next) + "}").isNull("result"));
        assertEquals(next, system.call("getLastConfig", "{}").getString("result"));
        assertTrue(system.call("reload", "{}").isNull("result"));
        // A start while the service is already running answers null, replaces the stored config
        // and stays connected.
        assertTrue(system.call("start", "{\"configPath\":" + config(CONFIG) + "}").isNull("result"));
        assertEquals(CONFIG, system.call("getLastConfig", "{}").getString("result"));
        assertEquals("connected", system.call("getStatus", "{}").getString("result"));
    }

    @Test
    public void stopEndsTheServiceAndForgetsThatItRan() throws Exception {
        startService();
        system.call("stop", "{}");
        awaitStatus("disconnected");
        // A short wait lets the service finish going away after the status changes.
        system.waitFor(50);
        assertNull(system.running(SingBoxVpnService.class));
        assertFalse(system.app().getSharedPreferences("sing_box_service", Context.MODE_PRIVATE).getBoolean("wasRunning", true));
        assertTrue(system.call("getStartedAt", "{}").isNull("result"));
    }

    @Test
    public void aStopWhileTheServiceComesUpIsKept() throws Exception {
        system.vpnConsent(true);
        int from = system.lines.size();
        system.dart.call("start", "{\"configPath\":" + config(CONFIG) + "}");
        // The start is answered while the system has not created the service yet.
        while (system.lines.size() == from) {
            // Idles only the main looper, in small steps, and stops at the first reply, which
            // catches the state before the service is created.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals("connecting", VpnStateHolder.current.state.label);
        system.dart.call("stop", "{}");
        // The stop arrives before the service exists, so it is kept as a pending stop.
        assertTrue(SingBoxVpnService.getPendingStop());
        system.waitFor(300);
        // Ending disconnected, with no running service, shows that the pending stop was carried
        // out.
        awaitStatus("disconnected");
        assertNull(system.running(SingBoxVpnService.class));
    }
}
