/*
 * Runs the stun and network_quality event streams end to end against servers on the loopback
 * interface. The servers are an HttpServer that serves one megabyte at /config and per-test UDP
 * sockets that either answer one STUN binding request or stay silent. The run helper listens on a
 * stream through the Dart side of AndroidSystem, waits for the line carrying end, and keeps only
 * event, error and end lines. kinds turns those lines into a space-separated sequence of distinct
 * kinds, so a progress event sent many times counts only once.
 */
package com.mivevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The network_quality and stun streams against a local HTTP server and STUN responder. */
@RunWith(RobolectricTestRunner.class)
public class NetworkStreamsTest {
    private AndroidSystem system;
    private HttpServer web;

    @Before
    public void start() throws Exception {
        system = new AndroidSystem(line -> { });
        // Port 0 lets the OS pick a free port, which tests read back through getAddress, so runs
        // never clash on a fixed port.
        web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        web.createContext("/config", exchange -> {
            // The declared length matches the bytes written, 1 << 20 = 1,048,576 zero bytes, which
            // gives the download a known body. Paths outside /config get the server's default 404.
            exchange.sendResponseHeaders(200, 1 << 20);
            exchange.getResponseBody().write(new byte[1 << 20]);
            exchange.close();
        });
        web.start();
    }

    @After
    public void stop() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        web.stop(0);
    }

    /** Listens and returns the stream's events up to its end: each event's type, "error ..." or "end". */
    private List<JSONObject> run(String stream, String json) throws Exception {
        system.dart.listen(stream, json);
        system.await(0, line -> line.has("end"));
        return system.lines.stream().filter(line -> line.has("event") || line.has("error") || line.has("end"))
                .collect(Collectors.toList());
    }

    private static String kinds(List<JSONObject> events) {
        // distinct keeps the first occurrence of each kind in order, so progress, progress,
        // result, end becomes "progress result end".
        return events.stream().map(line -> line.has("event") ? line.optJSONObject("event").optString("type")
                : line.has("error") ? "error" : "end").distinct().collect(Collectors.joining(" "));
    }

    @Test
    public void stunReportsTheMappedAddress() throws Exception {
        try (DatagramSocket responder = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try {
                    byte[] buffer = new byte[64];
                    DatagramPacket request = new DatagramPacket(buffer, 64);
                    responder.receive(request);
                    // Builds a 32-byte STUN success response. The 20-byte header has a length
                    // field of 12, and bytes 4 to 19 of the request are copied back so the
                    // transaction matches. One 8-byte XOR-mapped address attribute follows for
                    // IPv4, with the request's port and the loopback address XORed with the fixed
                    // cookie value.
                    ByteBuffer reply = ByteBuffer.allocate(32).putShort((short) 0x0101).putShort((short) 12);
                    reply.put(buffer, 4, 16).putShort((short) 0x0020).putShort((short) 8).putShort((short) 1);
                    reply.putShort((short) (request.getPort() ^ 0x2112)).putInt(0x7f000001 ^ 0x2112A442);
                    responder.send(new DatagramPacket(reply.array(), 32, request.getSocketAddress()));
                } catch (Exception ignored) {
                }
            }).start();
            List<JSONObject> events = run("stun", "{\"server\":\"127.0.0.1:" + responder.getLocalPort() + "\"}");
            assertEquals("progress result end", kinds(events));
            // The result event sits just before end, so size() - 2 picks it; its externalAddr must
            // decode back to the loopback address the responder encoded.
            assertTrue(events.get(events.size() - 2).getJSONObject("event").getString("externalAddr").startsWith("127.0.0.1:"));
        }
    }

    @Test
    public void cancelStopsARunningStunTest() throws Exception {
        try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            AtomicInteger requests = new AtomicInteger();
            new Thread(() -> {
                try {
                    while (true) {
                        // Counts every request until try-with-resources closes the socket; then
                        // receive throws and the thread ends.
                        silent.receive(new DatagramPacket(new byte[64], 64));
                        requests.incrementAndGet();
                    }
                } catch (Exception ignored) {
                }
            }).start();
            system.dart.listen("stun", "{\"server\":\"127.0.0.1:" + silent.getLocalPort() + "\"}");
            while (requests.get() == 0) system.waitFor(10);
            // Lets the stream run a little past its first send before cancelling.
            system.waitFor(50);
            system.dart.cancel("stun");
            // 1500 ms is longer than the resend delay noted below, so any retry would be counted.
            system.waitFor(1500);
            // Unanswered, the test would send its request again after a second.
            assertEquals(1, requests.get());
        }
    }

    @Test
    public void networkQualityMeasuresTheDownload() throws Exception {
        List<JSONObject> events = run("network_quality", "{\"configUrl\":\"http://127.0.0.1:" + web.getAddress().getPort() + "/config\"}");
        assertEquals("progress result end", kinds(events));
        // A positive capacity shows that bytes from the one-megabyte body were actually timed.
        assertTrue(events.get(events.size() - 2).getJSONObject("event").getLong("downloadCapacity") > 0);
    }

    @Test
    public void aFailedTestSendsTheErrorThenTheEnd() throws Exception {
        List<JSONObject> events = run("network_quality", "{\"configUrl\":\"http://127.0.0.1:" + web.getAddress().getPort() + "/missing\"}");
        assertEquals("error end", kinds(events));
        // The error line comes first, and its message carries the HTTP status of the missing path.
        assertTrue(events.get(0).getJSONObject("error").getString("message").contains("HTTP 404"));
    }
}
