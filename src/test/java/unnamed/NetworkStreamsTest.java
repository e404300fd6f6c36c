package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import io.flutter.plugin.common.EventChannel;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.SupervisorKt;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The network_quality and stun streams against a local HTTP server and STUN responder. */
@RunWith(RobolectricTestRunner.class)
public class NetworkStreamsTest {
    private final CoroutineScope scope = CoroutineScopeKt.CoroutineScope(SupervisorKt.SupervisorJob(null));
    private final List<Object> events = new CopyOnWriteArrayList<>();
    private final EventChannel.EventSink sink = new EventChannel.EventSink() {
        public void success(Object event) {
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            events.add(event);
        }

        public void error(String code, String message, Object details) {
            events.add("error " + message);
        }

        public void endOfStream() {
            events.add("end");
        }
    };

    private void awaitEnd() throws InterruptedException {
        for (int i = 0; i < 1000 && !events.contains("end"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("end", events.get(events.size() - 1));
    }

    @Test
    public void stunReportsTheMappedAddress() throws Exception {
        try (DatagramSocket responder = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try {
                    byte[] buffer = new byte[64];
                    DatagramPacket request = new DatagramPacket(buffer, 64);
                    responder.receive(request);
                    ByteBuffer reply = ByteBuffer.allocate(32).putShort((short) 0x0101).putShort((short) 12);
                    reply.put(buffer, 4, 16).putShort((short) 0x0020).putShort((short) 8).putShort((short) 1);
                    reply.putShort((short) (request.getPort() ^ 0x2112)).putInt(0x7f000001 ^ 0x2112A442);
                    responder.send(new DatagramPacket(reply.array(), 32, request.getSocketAddress()));
                } catch (Exception ignored) {
                }
            }).start();
            new StunTestHandler(RuntimeEnvironment.getApplication(), scope)
                    .onListen(Map.of("server", "127.0.0.1:" + responder.getLocalPort()), sink);
            awaitEnd();
        }
        assertEquals("progress", ((Map<?, ?>) events.get(0)).get("type"));
        Map<?, ?> result = (Map<?, ?>) events.get(events.size() - 2);
        assertEquals("result", result.get("type"));
        assertTrue(((String) result.get("externalAddr")).startsWith("127.0.0.1:"));
    }

    @Test
    public void stunCancelStopsTheTest() throws Exception {
        try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            AtomicInteger requests = new AtomicInteger();
            new Thread(() -> {
                try {
                    while (true) {
                        silent.receive(new DatagramPacket(new byte[64], 64));
                        requests.incrementAndGet();
                    }
                } catch (Exception ignored) {
                }
            }).start();
            StunTestHandler handler = new StunTestHandler(RuntimeEnvironment.getApplication(), scope);
            handler.onListen(Map.of("server", "127.0.0.1:" + silent.getLocalPort()), sink);
            while (requests.get() == 0 || handler.activeSession == null) Thread.sleep(10);
            handler.onCancel(null);
            Thread.sleep(1500);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, requests.get());
            assertNull(handler.activeSession);
        }
    }

    @Test
    public void networkQualityMeasuresTheDownload() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/config", exchange -> {
            exchange.sendResponseHeaders(200, 1 << 20);
            exchange.getResponseBody().write(new byte[1 << 20]);
            exchange.close();
        });
        server.start();
        try {
            new NetworkQualityHandler(RuntimeEnvironment.getApplication(), scope).onListen(
                    Map.of("configUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/config"), sink);
            awaitEnd();
        } finally {
            server.stop(0);
        }
        assertEquals("progress", ((Map<?, ?>) events.get(0)).get("type"));
        Map<?, ?> result = (Map<?, ?>) events.get(events.size() - 2);
        assertEquals("result", result.get("type"));
        assertTrue((Long) result.get("downloadCapacity") > 0);
    }

    @Test
    public void aFailedTestSendsTheErrorThenTheEnd() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
        try {
            new NetworkQualityHandler(RuntimeEnvironment.getApplication(), scope).onListen(
                    Map.of("configUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/missing"), sink);
            awaitEnd();
        } finally {
            server.stop(0);
        }
        assertEquals(2, events.size());
        assertTrue(((String) events.get(0)).contains("HTTP 404"));
    }
}
