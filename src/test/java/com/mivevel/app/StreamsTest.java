/*
 * Drives a running service end to end under Robolectric. Setup starts a local HTTP server that
 * answers 204, picks a free port for the mixed inbound, builds a config with two direct outbounds,
 * two selector groups and two clash-mode rules, subscribes the plugin to every stream and then
 * starts the service. Tests read the recorded lines through event, which waits for the first
 * matching event on one channel. They issue commands through command, which reduces each reply to
 * "ok" or its error code. Because event can scan from the beginning of the log, a test that needs
 * an event produced after some action passes the current log size as its start.
 */
package com.mivevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The core's streams and commands through the plugin while the service runs a config. */
@RunWith(RobolectricTestRunner.class)
public class StreamsTest {
    private AndroidSystem system;
    private HttpServer web;
    /**
     * The free port found in setup; it goes into the config's inbound and is the port the traffic
     * test's clients connect to.
     */
    private int inbound;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free loopback port. Every path answers 204 with no body
        // (length -1), which both the proxy group's url test and the tunnelled GET requests depend
        // on.
        web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        web.createContext("/", exchange -> exchange.sendResponseHeaders(204, -1));
        web.start();
        // The probe socket is closed by the try block, which releases the port so the service can
        // bind it when it starts.
        try (ServerSocket free = new ServerSocket(0)) {
            inbound = free.getLocalPort();
        }
        // The proxy selector lists a before b and takes the local server as its url test target;
        // other lists b first; the rules send Global mode to proxy and Direct mode to a.
        String config = "{\"inbounds\":[{\"type\":\"mixed\",\"tag\":\"in\",\"listen\":\"127.0.0.1\",\"listen_port\":" + inbound + "}],"
                + "\"outbounds\":[{\"type\":\"direct\",\"tag\":\"a\"},{\"type\":\"direct\",\"tag\":\"b\"},"
                + "{\"type\":\"selector\",\"tag\":\"proxy\",\"outbounds\":[\"a\",\"b\"],\"url\":\"http://127.0.0.1:" + web.getAddress().getPort() + "/\"},"
                + "{\"type\":\"selector\",\"tag\":\"other\",\"outbounds\":[\"b\",\"a\"]}],"
                + "\"route\":{\"rules\":[{\"clash_mode\":\"Global\",\"outbound\":\"proxy\"},{\"clash_mode\":\"Direct\",\"outbound\":\"a\"}]}}";
        // Every line the plugin emits is kept in system.lines, which event, stop and the
        // assertions read; the callback given here does nothing more with them.
        system = new AndroidSystem(line -> { });
        system.call("initialize", "{}");
        system.vpnConsent(true);
        // Subscribing before start lets the status stream record the service's whole sequence,
        // beginning with the disconnected event that statusFollowsStartAndStop expects first.
        for (String stream : List.of("status", "notifications", "clash_mode", "connections", "groups", "logs", "outbounds", "stats")) {
            system.dart.listen(stream, "{}");
        }
        system.call("start", "{\"configPath\":" + JSONObject.quote(config) + "}");
    }

    @After
    public void close() {
        web.stop(0);
    }

    /** The first event of the stream from line FROM on that matches; a list event is read as {"list": [...]}. */
    private JSONObject event(int from, String stream, Predicate<JSONObject> match) throws Exception {
        // A line counts only if its channel is "sing_box/" plus the stream name and it carries an
        // event. Object events go to the predicate as they are, while array events are wrapped as
        // {"list": [...]} so predicates can call optJSONArray("list"). The value returned is the
        // raw event object, so callers of list streams use the event only inside the predicate.
        return system.await(from, line -> line.optString("channel").equals("sing_box/" + stream) && line.has("event")
                && match.test(line.optJSONObject("event") != null ? line.optJSONObject("event") : new JSONObject(Map.of("list", line.opt("event")))))
                .optJSONObject("event");
    }

    /**
     * Scans the list for the entry with the wanted tag. When no entry has it, an empty object
     * comes back, so a predicate such as optString("selected") sees "" and the wait goes on
     * instead of throwing.
     */
    private static JSONObject tagged(JSONObject event, String tag) {
        JSONArray list = event.optJSONArray("list");
        for (int i = 0; i < list.length(); i++) if (list.optJSONObject(i).optString("tag").equals(tag)) return list.optJSONObject(i);
        return new JSONObject();
    }

    private String command(String method, String json) throws Exception {
        JSONObject reply = system.call(method, json);
        // A reply without an error member counts as "ok"; otherwise the error's code is returned,
        // for example "NOT_RUNNING" once the service has stopped.
        return reply.has("error") ? reply.getJSONObject("error").getString("code") : "ok";
    }

    private void stop() throws Exception {
        // Waiting for connected first means the service is running before stop is sent.
        event(0, "status", e -> e.optString("status").equals("connected"));
        // The start mark is taken before stop. Without it, the disconnected event at the head of
        // the log would end the next wait at once.
        int from = system.lines.size();
        system.call("stop", "{}");
        event(from, "status", e -> e.optString("status").equals("disconnected"));
    }

    @Test
    public void statusFollowsStartAndStop() throws Exception {
        // The connected event must carry a positive startedAt.
        assertTrue(event(0, "status", e -> e.optString("status").equals("connected")).getLong("startedAt") > 0);
        stop();
        // The short wait lets any late status events arrive, so an extra event would make the full
        // sequence below fail to match.
        system.waitFor(100);
        assertEquals(List.of("disconnected", "connecting", "connected", "disconnecting", "disconnected"), system.lines.stream()
                .filter(l -> l.optString("channel").equals("sing_box/status") && l.has("event"))
                .map(l -> l.optJSONObject("event").optString("status")).collect(Collectors.toList()));
    }

    @Test
    public void groupsFollowSelectionAndExpansionUntilCancelled() throws Exception {
        // The proxy group starts on a, its first listed member.
        event(0, "groups", e -> tagged(e, "proxy").optString("selected").equals("a"));
        assertEquals("ok", command("selectOutbound", "{\"groupTag\":\"proxy\",\"outboundTag\":\"b\"}"));
        event(0, "groups", e -> tagged(e, "proxy").optString("selected").equals("b"));
        assertEquals("ok", command("setGroupExpand", "{\"groupTag\":\"other\",\"expand\":true}"));
        event(0, "groups", e -> tagged(e, "other").optBoolean("isExpand"));
        // After cancelling, the selection change still produces an outbounds event, which serves
        // as a sign the command was handled. The wait that follows gives a stray groups event time
        // to appear before the check that none did.
        system.dart.cancel("groups");
        int from = system.lines.size();
        command("selectOutbound", "{\"groupTag\":\"proxy\",\"outboundTag\":\"a\"}");
        event(from, "outbounds", e -> true);
        system.waitFor(300);
        assertTrue(system.lines.subList(from, system.lines.size()).stream().noneMatch(l -> l.has("event") && l.optString("channel").endsWith("groups")));
    }

    @Test
    public void urlTestDelaysReachOutboundsAndItsNotificationReachesNotifications() throws Exception {
        // Four entries are expected: a, b, proxy and other.
        event(0, "outbounds", e -> e.optJSONArray("list").length() == 4);
        assertEquals("ok", command("urlTest", "{\"tag\":\"proxy\"}"));
        // Both members of proxy must get a positive delay, since the url test reaches the local
        // server through each of them.
        event(0, "outbounds", e -> tagged(e, "a").optInt("urlTestDelay") > 0 && tagged(e, "b").optInt("urlTestDelay") > 0);
        JSONObject note = event(0, "notifications", e -> true);
        assertTrue(note.getString("title").contains("proxy"));
        // The event's subtitle must equal the android.subText extra of the notification posted
        // with tag "url-test-proxy" and id 1.
        assertEquals(note.getString("subtitle"), org.robolectric.Shadows.shadowOf(system.app().getSystemService(android.app.NotificationManager.class))
                .getNotification("url-test-proxy", 1).extras.getCharSequence("android.subText").toString());
    }

    @Test
    public void clashModeFollowsSetClashMode() throws Exception {
        // Expects Global as the current mode and a list of two modes, matching the two clash_mode
        // rules in the config.
        event(0, "clash_mode", e -> e.optString("mode").equals("Global") && e.optJSONArray("modes").length() == 2);
        assertEquals("ok", command("setClashMode", "{\"mode\":\"Direct\"}"));
        event(0, "clash_mode", e -> e.optString("mode").equals("Direct"));
    }

    @Test
    public void trafficShowsInConnectionsAndStatsUntilClosed() throws Exception {
        event(0, "status", e -> e.optString("status").equals("connected"));
        // Two connections make single closes visible as connectionsIn falling from 2 to 1 and then
        // to 0.
        Socket[] clients = new Socket[2];
        for (int i = 0; i < 2; i++) {
            clients[i] = new Socket(InetAddress.getLoopbackAddress(), inbound);
            clients[i].setSoTimeout(5000);
            // Each client sends a CONNECT to the web server through the mixed inbound, followed in
            // the same write by a GET. The fixed-length read must end with the start of the
            // server's 204 status line, which only arrives if the tunnel carried the GET.
            clients[i].getOutputStream().write(("CONNECT 127.0.0.1:" + web.getAddress().getPort()
                    + " HTTP/1.1\r\n\r\nGET / HTTP/1.1\r\nHost: a\r\n\r\n").getBytes());
            assertTrue(new String(clients[i].getInputStream().readNBytes(51)).endsWith("HTTP/1.1 204"));
        }
        // Takes the id of the first connection reported, which is then closed by id.
        String id = event(0, "connections", e -> e.optJSONArray("events").length() > 0).getJSONArray("events").getJSONObject(0).getString("id");
        event(0, "stats", e -> e.optLong("uplinkTotal") > 0 && e.optLong("downlinkTotal") > 0 && e.optInt("connectionsIn") == 2);
        assertEquals("ok", command("closeConnection", "{\"id\":\"" + id + "\"}"));
        event(0, "stats", e -> e.optInt("connectionsIn") == 1);
        assertEquals("ok", command("closeAllConnections", "{}"));
        // After closing all, the wait needs a connections update whose events include entries of
        // type 2, and then a stats update with no inbound connections.
        event(0, "connections", e -> e.optJSONArray("events").toString().contains("\"type\":2"));
        event(0, "stats", e -> e.optInt("connectionsIn") == 0);
        // The rest of each response, then the end; a connection left open would time out here.
        for (Socket client : clients) client.getInputStream().readAllBytes();
    }

    @Test
    public void clearLogsClearsTheLog() throws Exception {
        // The first logs event must be a non-reset batch with entries; after clearLogs, a reset
        // event with an empty list must follow.
        event(0, "logs", e -> !e.optBoolean("reset") && e.optJSONArray("logs").length() > 0);
        assertEquals("ok", command("clearLogs", "{}"));
        event(0, "logs", e -> e.optBoolean("reset") && e.optJSONArray("logs").length() == 0);
    }

    @Test
    public void commandsAnswerNotRunningAfterStop() throws Exception {
        stop();
        // Each string is a method name, a space, then the JSON arguments; split(" ", 2) keeps any
        // spaces inside the JSON together.
        for (String call : List.of("setClashMode {\"mode\":\"Direct\"}", "setGroupExpand {\"groupTag\":\"proxy\"}",
                "closeConnection {\"id\":\"x\"}", "closeAllConnections {}", "selectOutbound {\"groupTag\":\"proxy\",\"outboundTag\":\"b\"}",
                "urlTest {\"tag\":\"proxy\"}", "clearLogs {}")) {
            // The call string is used as the assertion message, so a failure names the command
            // that did not answer NOT_RUNNING.
            assertEquals(call, "NOT_RUNNING", command(call.split(" ")[0], call.split(" ", 2)[1]));
        }
    }
}
