// Stand-in for libbox's CommandClient (the core is not served): an in-process client of the running
// command server; callbacks come on the client's own thread, in order.
package io.nekohasekai.libbox;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.function.Consumer;

public final class CommandClient {
    final CommandClientHandler handler;
    final CommandClientOptions options;
    private CommandServer server;
    private ExecutorService callbacks;
    ScheduledFuture<?> ticks;
    /** Totals and time of the last status, for the rates; the connections this client was told of. */
    long lastUplink, lastDownlink, lastTick;
    volatile boolean resetConnections = true;
    final Map<Connection, long[]> seen = new HashMap<>();

    CommandClient(CommandClientHandler handler, CommandClientOptions options) {
        this.handler = handler;
        this.options = options;
    }

    /** Attaches to the running command server; fails while none runs. */
    public void connect() {
        CommandServer running = CommandServer.running;
        if (running == null) throw new IllegalStateException("connect: command server not running");
        synchronized (this) {
            if (server != null) return;
            server = running;
            callbacks = Executors.newSingleThreadExecutor(CommandServer.daemon("libbox-client"));
        }
        try {
            running.attach(this);
        } catch (RuntimeException e) {
            disconnect();
            throw e;
        }
    }

    public void disconnect() {
        CommandServer attached;
        synchronized (this) {
            attached = server;
            server = null;
        }
        if (attached != null) attached.detach(this);
        if (callbacks != null) callbacks.shutdown();
    }

    /** Queues a callback if this client asked for the command (-1: every client with a handler). */
    void post(int command, Consumer<CommandClientHandler> call) {
        if (handler == null || command >= 0 && !options.commands.contains(command)) return;
        try {
            callbacks.execute(() -> call.accept(handler));
        } catch (RejectedExecutionException e) {
            // disconnected meanwhile
        }
    }

    private CommandServer server() {
        CommandServer attached = server != null ? server : CommandServer.running;
        if (attached == null) throw new IllegalStateException("command server not running");
        return attached;
    }

    public void setClashMode(String mode) {
        server().setClashMode(mode);
    }

    public void setGroupExpand(String groupTag, boolean isExpand) {
        server().setGroupExpand(groupTag, isExpand);
    }

    public void closeConnection(String id) {
        server().closeConnections(id);
    }

    public void closeConnections() {
        server().closeConnections(null);
    }

    public void selectOutbound(String groupTag, String outboundTag) {
        server().selectOutbound(groupTag, outboundTag);
    }

    /** Tests the group's members and returns when all are measured. */
    public void urlTest(String groupTag) {
        server().urlTest(groupTag);
    }

    public void clearLogs() {
        server().clearLogs();
    }

    /** Runs a STUN test through the given outbound of the running config ("": its default route). */
    public STUNTestSession startSTUNTest(String server, String outboundTag, STUNTestHandler handler) {
        CommandServer core = server();
        STUNTest test = new STUNTest();
        CommandServer.daemon("libbox-stun").newThread(() -> {
            try {
                core.direct(outboundTag);
            } catch (RuntimeException e) {
                handler.onError(e.getMessage());
                return;
            }
            test.start(server, handler);
        }).start();
        return new STUNTestSession(test);
    }

    /** Runs a network quality test through the given outbound of the running config, as startSTUNTest does. */
    public NetworkQualityTestSession startNetworkQualityTest(String configURL, String outboundTag, boolean serial, int maxRuntimeSeconds, boolean http3, NetworkQualityTestHandler handler) {
        CommandServer core = server();
        NetworkQualityTest test = new NetworkQualityTest();
        CommandServer.daemon("libbox-network-quality").newThread(() -> {
            try {
                core.direct(outboundTag);
            } catch (RuntimeException e) {
                handler.onError(e.getMessage());
                return;
            }
            test.start(configURL, serial, maxRuntimeSeconds, http3, handler);
        }).start();
        return new NetworkQualityTestSession(test);
    }
}
