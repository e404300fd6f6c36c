// Stand-in for libbox's CommandServer (the core is not served): runs one config (outbounds, selector and
// urltest groups, clash modes, route rules by clash_mode/domain/domain_suffix, a direct proxy for
// mixed/http inbounds on loopback, tun through the platform) and serves in-process command clients.
package io.nekohasekai.libbox;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CommandServer {
    private static final List<String> LEVELS = List.of("panic", "fatal", "error", "warn", "info", "debug", "trace");
    /** The started server that clients connect to. */
    static volatile CommandServer running;

    final PlatformInterface platform;
    private final List<CommandClient> clients = new CopyOnWriteArrayList<>();
    private final List<LogEntry> logs = new ArrayList<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(daemon("libbox-timer"));
    private final Map<String, Connection> connections = new ConcurrentHashMap<>();
    private final AtomicLong uplink = new AtomicLong(), downlink = new AtomicLong();
    private boolean started, closed;

    // The running config; config is null while none runs.
    private JSONObject config;
    private final Map<String, JSONObject> outbounds = new LinkedHashMap<>();
    private final Map<String, String> selected = new HashMap<>();
    private final Set<String> expanded = new HashSet<>();
    private final Map<String, long[]> tests = new HashMap<>();
    private final List<String> modes = new ArrayList<>();
    private final List<ServerSocket> listeners = new ArrayList<>();
    private String mode = "";
    private int logLevel = 4;
    private InterfaceUpdateListener monitor;

    public CommandServer(PlatformInterface platformInterface) {
        this.platform = platformInterface;
    }

    static ThreadFactory daemon(String name) {
        return task -> {
            Thread thread = new Thread(task, name);
            thread.setDaemon(true);
            return thread;
        };
    }

    public synchronized void start() {
        if (started) throw new IllegalStateException("command server already started");
        if (running != null) throw new IllegalStateException("another command server is running");
        started = true;
        running = this;
    }

    /** Runs the config, or replaces the running one. */
    public void startOrReloadService(String configContent) {
        JSONObject json = Libbox.parse(configContent);
        synchronized (this) {
            if (closed) throw new IllegalStateException("command server closed");
            boolean reload = config != null;
            stopService();
            config = json;
            JSONArray list = json.optJSONArray("outbounds");
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject outbound = list.optJSONObject(i);
                outbounds.put(outbound.optString("tag", outbound.optString("type")), outbound);
            }
            if (outbounds.isEmpty()) outbounds.put("direct", new JSONObject(Map.of("type", "direct", "tag", "direct")));
            JSONObject log = json.optJSONObject("log");
            // An unknown level name gives index -1 and so becomes 0 (panic) here, where sing-box
            // refuses the config.
            logLevel = Math.max(0, LEVELS.indexOf(log != null ? log.optString("level", "info") : "info"));
            JSONObject clash = json.optJSONObject("experimental") != null ? json.optJSONObject("experimental").optJSONObject("clash_api") : null;
            if (clash != null && clash.has("default_mode")) modes.add(clash.optString("default_mode"));
            for (JSONObject rule : rules()) {
                String value = rule.optString("clash_mode");
                if (!value.isEmpty() && modes.stream().noneMatch(value::equalsIgnoreCase)) modes.add(value);
            }
            if (modes.isEmpty()) modes.add("Rule");
            mode = modes.get(0);
            try {
                JSONArray inbounds = json.optJSONArray("inbounds");
                for (int i = 0; inbounds != null && i < inbounds.length(); i++) openInbound(inbounds.getJSONObject(i));
            } catch (Exception e) {
                stopService();
                throw new IllegalStateException("start service: " + e.getMessage(), e);
            }
            log(4, (reload ? "service reloaded: " : "service started: ") + outbounds.size() + " outbounds, " + strings(json.opt("inbounds")).size() + " inbounds");
            for (CommandClient client : clients) sendState(client);
        }
    }

    private void openInbound(JSONObject inbound) throws Exception {
        String type = inbound.optString("type"), tag = inbound.optString("tag", type);
        if (type.equals("tun")) {
            List<String> address = strings(inbound.opt("address"));
            String dns = "";
            for (String prefix : address) {
                byte[] host = InetAddress.getByName(prefix.split("/")[0]).getAddress();
                if (host.length == 4 && dns.isEmpty()) {
                    host[3]++;
                    dns = InetAddress.getByAddress(host).getHostAddress();
                }
            }
            int fd = platform.openTun(new TunOptions(inbound.optInt("mtu", 9000), address, strings(inbound.opt("route_address")), dns, inbound.optBoolean("auto_route")));
            log(4, "inbound/tun[" + tag + "]: opened tun, fd " + fd);
            monitor = (name, index, expensive, constrained) -> log(4, "default interface: " + name + " (index " + index + ")");
            platform.startDefaultInterfaceMonitor(monitor);
        } else if (type.equals("mixed") || type.equals("http")) {
            InetAddress address = InetAddress.getByName(inbound.optString("listen", "127.0.0.1"));
            if (!address.isLoopbackAddress()) throw new IllegalArgumentException("inbound/" + type + "[" + tag + "]: only loopback is served");
            ServerSocket listener = new ServerSocket(inbound.optInt("listen_port"), 50, address);
            listeners.add(listener);
            log(4, "inbound/" + type + "[" + tag + "]: listening on " + listener.getLocalSocketAddress());
            daemon("libbox-inbound").newThread(() -> {
                try {
                    while (true) {
                        Socket socket = listener.accept();
                        daemon("libbox-connection").newThread(() -> serve(socket, tag, type)).start();
                    }
                } catch (IOException e) {
                    // closed with its service
                }
            }).start();
        } else {
            // sing-box would start such inbounds (socks, shadowsocks and others); here they are
            // only logged at warn level and the service still starts.
            log(3, "inbound/" + type + "[" + tag + "]: not served by this core");
        }
    }

    /** Stops the running config: its inbounds and connections end. */
    public synchronized void closeService() {
        if (config == null) return;
        stopService();
        log(4, "service closed");
        for (CommandClient client : clients) sendState(client);
    }

    private void stopService() {
        for (ServerSocket listener : listeners) close(listener);
        closeConnections(null);
        connections.clear();
        if (monitor != null) platform.closeDefaultInterfaceMonitor(monitor);
        monitor = null;
        config = null;
        outbounds.clear();
        selected.clear();
        expanded.clear();
        tests.clear();
        modes.clear();
        listeners.clear();
        mode = "";
    }

    /** Closes the server: the service stops and every client gets disconnected. */
    public void close() {
        synchronized (this) {
            if (closed) return;
            closed = true;
            stopService();
            if (running == this) running = null;
        }
        for (CommandClient client : clients) {
            client.post(-1, handler -> handler.disconnected("command server closed"));
            client.disconnect();
        }
        timer.shutdownNow();
    }

    synchronized void attach(CommandClient client) {
        if (running != this) throw new IllegalStateException("connect: command server not running");
        clients.add(client);
        client.post(-1, CommandClientHandler::connected);
        client.post(Libbox.CommandLog, handler -> handler.setDefaultLogLevel(logLevel));
        List<LogEntry> all = new ArrayList<>(logs);
        client.post(Libbox.CommandLog, handler -> handler.writeLogs(new LogIterator(all)));
        sendState(client);
        if (client.handler != null && (client.options.commands.contains(Libbox.CommandStatus) || client.options.commands.contains(Libbox.CommandConnections))) {
            long interval = client.options.statusInterval > 0 ? client.options.statusInterval : 1_000_000_000L;
            client.ticks = timer.scheduleAtFixedRate(() -> tick(client), 0, interval, TimeUnit.NANOSECONDS);
        }
    }

    void detach(CommandClient client) {
        clients.remove(client);
        if (client.ticks != null) client.ticks.cancel(false);
    }

    /** The state a client sees anew when it connects and when the config changes. */
    private void sendState(CommandClient client) {
        List<String> modeList = new ArrayList<>(modes);
        String current = mode;
        client.resetConnections = true;
        sendGroups(client);
        client.post(Libbox.CommandClashMode, handler -> handler.initializeClashMode(Libbox.strings(modeList), current));
    }

    /** Sends the groups and the outbounds with their selections and URL tests. */
    private synchronized void sendGroups(CommandClient client) {
        List<OutboundGroup> groups = new ArrayList<>();
        for (Map.Entry<String, JSONObject> entry : outbounds.entrySet()) {
            String tag = entry.getKey(), type = entry.getValue().optString("type");
            if (isGroup(entry.getValue())) {
                groups.add(new OutboundGroup(tag, type, type.equals("selector"), selection(tag), expanded.contains(tag), items(strings(entry.getValue().opt("outbounds")))));
            }
        }
        List<OutboundGroupItem> items = items(outbounds.keySet());
        client.post(Libbox.CommandGroup, handler -> handler.writeGroups(new OutboundGroupIterator(groups)));
        client.post(Libbox.CommandOutbounds, handler -> handler.writeOutbounds(new OutboundGroupItemIterator(items)));
    }

    private List<OutboundGroupItem> items(Iterable<String> tags) {
        List<OutboundGroupItem> items = new ArrayList<>();
        for (String tag : tags) {
            long[] test = tests.getOrDefault(tag, new long[2]);
            items.add(new OutboundGroupItem(tag, outbounds.get(tag).optString("type"), test[0], (int) test[1]));
        }
        return items;
    }

    private static boolean isGroup(JSONObject outbound) {
        String type = outbound.optString("type");
        return (type.equals("selector") || type.equals("urltest")) && outbound.optJSONArray("outbounds") != null && outbound.optJSONArray("outbounds").length() > 0;
    }

    /** A group's choice: the selector's selection or default, the urltest's fastest member, else the first. */
    private String selection(String group) {
        JSONObject outbound = outbounds.get(group);
        JSONArray members = outbound.optJSONArray("outbounds");
        String choice = selected.getOrDefault(group, outbound.optString("default", members.optString(0)));
        if (outbound.optString("type").equals("urltest")) {
            for (int i = 0; i < members.length(); i++) {
                long[] test = tests.get(members.optString(i));
                long[] best = tests.get(choice);
                // Takes the strictly fastest measured member; sing-box's urltest keeps its current
                // member unless another is faster by the tolerance (50 ms by default).
                if (test != null && test[1] > 0 && (best == null || best[1] <= 0 || test[1] < best[1])) choice = members.optString(i);
            }
        }
        return choice;
    }

    /** The outbounds a connection passes: groups, then the outbound that dials. */
    private synchronized List<String> chain(String tag) {
        if (config == null) throw new IllegalStateException("no service running");
        if (!outbounds.containsKey(tag)) throw new IllegalArgumentException("outbound not found: " + tag);
        List<String> chain = new ArrayList<>(List.of(tag));
        while (isGroup(outbounds.get(tag)) && chain.size() <= outbounds.size()) chain.add(tag = selection(tag));
        return chain;
    }

    private synchronized String route(String host) {
        for (JSONObject rule : rules()) {
            boolean match = rule.has("outbound");
            for (Iterator<String> keys = rule.keys(); match && keys.hasNext(); ) {
                String key = keys.next();
                List<String> values = strings(rule.opt(key));
                // Each key must match on its own here, so a rule with both domain and
                // domain_suffix needs both, where sing-box ORs them. Keys such as ip_cidr or port
                // make a rule never match. A rule without an outbound, such as a reject action, is
                // skipped rather than applied.
                match = key.equals("outbound") || key.equals("action")
                        || key.equals("clash_mode") && values.stream().anyMatch(mode::equalsIgnoreCase)
                        || key.equals("domain") && values.contains(host)
                        || key.equals("domain_suffix") && values.stream().anyMatch(suffix -> host.endsWith(suffix));
            }
            if (match) return rule.optString("outbound");
        }
        JSONObject route = config.optJSONObject("route");
        return route != null && route.has("final") ? route.optString("final") : outbounds.keySet().iterator().next();
    }

    private List<JSONObject> rules() {
        List<JSONObject> rules = new ArrayList<>();
        JSONArray list = config.optJSONObject("route") != null ? config.optJSONObject("route").optJSONArray("rules") : null;
        for (int i = 0; list != null && i < list.length(); i++) if (list.optJSONObject(i) != null) rules.add(list.optJSONObject(i));
        return rules;
    }

    /** Throws unless the outbound ("": the default route) dials directly, the only kind this core dials. */
    synchronized void direct(String tag) {
        if (config == null) return;
        List<String> chain = chain(tag.isEmpty() ? route("") : tag);
        String type = outbounds.get(chain.get(chain.size() - 1)).optString("type");
        if (!type.equals("direct")) throw new IllegalStateException("outbound/" + type + "[" + chain.get(chain.size() - 1) + "]: not supported by this core");
    }

    /** One proxied connection: SOCKS5 (mixed only), HTTP CONNECT or a plain HTTP request, relayed directly. */
    private void serve(Socket socket, String inbound, String inboundType) {
        Connection connection = new Connection();
        connection.id = UUID.randomUUID().toString();
        connection.inbound = inbound;
        connection.inboundType = inboundType;
        connection.source = socket.getRemoteSocketAddress().toString().replaceFirst("^.*/", "");
        connection.createdAt = System.currentTimeMillis();
        connection.sockets = new Closeable[]{socket};
        boolean socks = false;
        try {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            in.mark(1);
            // Only a leading 5 selects SOCKS, so a SOCKS4 client is read as HTTP and gets a 502,
            // where sing-box's mixed inbound also serves SOCKS4.
            socks = inboundType.equals("mixed") && in.read() == 5;
            in.reset();
            String host;
            int port;
            byte[] head = null;
            if (socks) {
                DataInputStream data = new DataInputStream(in);
                byte[] greeting = new byte[2];
                data.readFully(greeting);
                data.skipNBytes(greeting[1]);
                // The offered methods are skipped and no-auth is always chosen, even if the
                // inbound lists users; sing-box would ask for their username and password.
                out.write(new byte[]{5, 0});
                byte[] request = new byte[4];
                data.readFully(request);
                // UDP ASSOCIATE and BIND fail here, where sing-box serves UDP over SOCKS5.
                if (request[1] != 1) throw new IOException("socks5: only CONNECT is served");
                byte[] address = new byte[request[3] == 3 ? data.readUnsignedByte() : request[3] == 4 ? 16 : 4];
                data.readFully(address);
                host = request[3] == 3 ? new String(address, StandardCharsets.US_ASCII) : InetAddress.getByAddress(address).getHostAddress();
                port = data.readUnsignedShort();
            } else {
                String line = readLine(in), headers = "";
                for (String header; !(header = readLine(in)).isEmpty(); ) {
                    if (!header.toLowerCase(Locale.ROOT).matches("(proxy-)?connection:.*|keep-alive:.*")) headers += header + "\r\n";
                }
                String[] parts = line.split(" ");
                if (parts.length != 3) throw new IOException("http: bad request line: " + line);
                URI target = URI.create(parts[0].equals("CONNECT") ? "//" + parts[1] : parts[1]);
                host = target.getHost();
                port = target.getPort() > 0 ? target.getPort() : 80;
                if (host == null) throw new IOException("http: no host in " + parts[1]);
                if (!parts[0].equals("CONNECT")) {
                    String path = target.getRawPath().isEmpty() ? "/" : target.getRawPath();
                    if (target.getRawQuery() != null) path += "?" + target.getRawQuery();
                    // Each plain HTTP request gets a connection of its own: hop-by-hop headers are
                    // dropped and Connection: close is sent, where sing-box keeps the client
                    // connection open for further requests.
                    head = (parts[0] + " " + path + " " + parts[2] + "\r\n" + headers + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1);
                }
            }
            connection.destination = (host.contains(":") ? "[" + host + "]" : host) + ":" + port;
            List<String> chain = chain(route(host));
            connection.chain = chain;
            connection.outbound = chain.get(chain.size() - 1);
            connection.outboundType = outbounds.get(connection.outbound).optString("type", "");
            connections.put(connection.id, connection);
            log(4, "inbound/" + inboundType + "[" + inbound + "]: connection from " + connection.source + " to " + connection.destination + " via outbound/" + connection.outboundType + "[" + connection.outbound + "]");
            if (!connection.outboundType.equals("direct")) throw new IOException("outbound/" + connection.outboundType + "[" + connection.outbound + "]: not supported by this core");
            Socket remote = new Socket();
            connection.sockets = new Closeable[]{socket, remote};
            if (connection.closedAt != 0) return;
            remote.connect(new InetSocketAddress(host, port), 10_000);
            if (socks) out.write(new byte[]{5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
            else if (head == null) out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            else count(connection, head.length, true, remote.getOutputStream(), head);
            // The upload half-closes the remote when the client is done; the end of the download ends it all.
            daemon("libbox-relay").newThread(() -> relay(connection, in, remote, true)).start();
            relay(connection, remote.getInputStream(), socket, false);
        } catch (Exception e) {
            log(connection.closedAt != 0 ? 5 : 2, "connection " + connection.id + ": " + e.getMessage());
            try {
                socket.getOutputStream().write(socks ? new byte[]{5, 1, 0, 1, 0, 0, 0, 0, 0, 0} : "HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            } catch (IOException ignored) {
                // the client has gone
            }
        } finally {
            end(connection);
        }
    }

    private void relay(Connection connection, InputStream in, Socket to, boolean upload) {
        byte[] buffer = new byte[16384];
        try {
            OutputStream out = to.getOutputStream();
            for (int n; (n = in.read(buffer)) >= 0; ) count(connection, n, upload, out, buffer);
            to.shutdownOutput();
        } catch (IOException e) {
            end(connection);
        }
    }

    private void count(Connection connection, int n, boolean upload, OutputStream out, byte[] buffer) throws IOException {
        out.write(buffer, 0, n);
        out.flush();
        synchronized (connection) {
            if (upload) connection.uplinkTotal += n;
            else connection.downlinkTotal += n;
        }
        (upload ? uplink : downlink).addAndGet(n);
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) throw new IOException("http: request ended early");
            if (c != '\r') line.write(c);
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    /** Ends a connection once: its sockets close and it is closed from now on. */
    private void end(Connection connection) {
        synchronized (connection) {
            if (connection.closedAt == 0) connection.closedAt = System.currentTimeMillis();
        }
        for (Closeable socket : connection.sockets) close(socket);
    }

    private static void close(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    private volatile boolean paused;

    /** While the device is idle the core sends no status or connection events. */
    public void pause() {
        paused = true;
    }

    public void wake() {
        paused = false;
    }

    /** Status and connection events for one client, at its interval. */
    private void tick(CommandClient client) {
        if (paused) return;
        long now = System.nanoTime(), up = uplink.get(), down = downlink.get();
        int open = 0, dialed = 0;
        for (Connection connection : connections.values()) {
            if (connection.closedAt == 0) {
                open++;
                if (connection.sockets.length > 1) dialed++;
            }
        }
        if (client.options.commands.contains(Libbox.CommandStatus)) {
            double seconds = client.lastTick == 0 ? 0 : (now - client.lastTick) / 1e9;
            Runtime runtime = Runtime.getRuntime();
            // Memory and thread counts come from the JVM (used heap, live Java threads), not from
            // the Go runtime figures that libbox reports.
            StatusMessage status = new StatusMessage(runtime.totalMemory() - runtime.freeMemory(), Thread.activeCount(), open, dialed, config != null,
                    seconds > 0 ? (long) ((up - client.lastUplink) / seconds) : 0, seconds > 0 ? (long) ((down - client.lastDownlink) / seconds) : 0, up, down);
            client.post(Libbox.CommandStatus, handler -> handler.writeStatus(status));
        }
        client.lastTick = now;
        client.lastUplink = up;
        client.lastDownlink = down;
        if (!client.options.commands.contains(Libbox.CommandConnections)) return;
        boolean reset = client.resetConnections;
        if (reset) client.seen.clear();
        client.resetConnections = false;
        List<ConnectionEvent> events = new ArrayList<>();
        client.seen.keySet().removeIf(connection -> !connections.containsKey(connection.id));
        for (Connection connection : connections.values()) {
            Connection snapshot;
            synchronized (connection) {
                snapshot = connection.copy();
            }
            long[] last = client.seen.get(connection);
            if (last == null) events.add(new ConnectionEvent(Libbox.ConnectionEventNew, snapshot));
            else if (last[2] == 0 && (last[0] != snapshot.uplinkTotal || last[1] != snapshot.downlinkTotal)) events.add(new ConnectionEvent(Libbox.ConnectionEventUpdate, snapshot));
            if (snapshot.closedAt != 0 && (last == null || last[2] == 0)) events.add(new ConnectionEvent(Libbox.ConnectionEventClosed, snapshot));
            client.seen.put(connection, new long[]{snapshot.uplinkTotal, snapshot.downlinkTotal, snapshot.closedAt});
        }
        // Closed connections are kept a minute for the clients that have not seen them end.
        connections.values().removeIf(connection -> connection.closedAt != 0 && System.currentTimeMillis() - connection.closedAt > 60_000);
        if (reset || !events.isEmpty()) client.post(Libbox.CommandConnections, handler -> handler.writeConnectionEvents(new ConnectionEvents(reset, events)));
    }

    private synchronized void log(int level, String message) {
        LogEntry entry = new LogEntry(level, message);
        logs.add(entry);
        if (logs.size() > 1000) logs.remove(0);
        for (CommandClient client : clients) client.post(Libbox.CommandLog, handler -> handler.writeLogs(new LogIterator(List.of(entry))));
    }

    synchronized void clearLogs() {
        logs.clear();
        for (CommandClient client : clients) client.post(Libbox.CommandLog, CommandClientHandler::clearLogs);
    }

    synchronized void setClashMode(String newMode) {
        if (config == null) throw new IllegalStateException("no service running");
        String match = modes.stream().filter(newMode::equalsIgnoreCase).findFirst().orElseThrow(() -> new IllegalArgumentException("unknown clash mode: " + newMode));
        if (match.equals(mode)) return;
        mode = match;
        log(4, "clash mode: " + mode);
        for (CommandClient client : clients) client.post(Libbox.CommandClashMode, handler -> handler.updateClashMode(match));
    }

    private JSONObject group(String tag) {
        if (config == null) throw new IllegalStateException("no service running");
        JSONObject group = outbounds.get(tag);
        if (group == null || !isGroup(group)) throw new IllegalArgumentException("group not found: " + tag);
        return group;
    }

    synchronized void setGroupExpand(String groupTag, boolean expand) {
        group(groupTag);
        if (expand) expanded.add(groupTag);
        else expanded.remove(groupTag);
        clients.forEach(this::sendGroups);
    }

    synchronized void selectOutbound(String groupTag, String outboundTag) {
        JSONObject group = group(groupTag);
        if (!group.optString("type").equals("selector")) throw new IllegalArgumentException("outbound/" + group.optString("type") + "[" + groupTag + "]: not a selector");
        if (!strings(group.opt("outbounds")).contains(outboundTag)) {
            throw new IllegalArgumentException("outbound not found in " + groupTag + ": " + outboundTag);
        }
        selected.put(groupTag, outboundTag);
        log(4, "outbound/selector[" + groupTag + "]: selected " + outboundTag);
        clients.forEach(this::sendGroups);
    }

    void closeConnections(String id) {
        for (Connection connection : connections.values()) {
            if (id == null || connection.id.equals(id)) end(connection);
        }
    }

    /** Times a request to the group's URL through each member; the fastest leads an urltest group. */
    void urlTest(String groupTag) {
        List<String> members;
        String url;
        synchronized (this) {
            JSONObject group = group(groupTag);
            members = strings(group.opt("outbounds"));
            url = group.optString("url", "https://www.gstatic.com/generate_204");
        }
        StringBuilder body = new StringBuilder();
        for (String member : members) {
            long delay;
            try {
                direct(member);
                // sing-box dials the test through each member; here any member whose chain does
                // not end in a direct outbound makes direct() throw and is recorded as failed
                // (delay 0). Tests also run only when asked, not on the urltest group's interval.
                HttpURLConnection request = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
                request.setConnectTimeout(5000);
                request.setReadTimeout(5000);
                request.setInstanceFollowRedirects(false);
                long sent = System.nanoTime();
                request.getResponseCode();
                delay = Math.max(1, (System.nanoTime() - sent) / 1_000_000);
                request.disconnect();
            } catch (Exception e) {
                log(3, "outbound[" + member + "]: url test: " + e.getMessage());
                delay = 0;
            }
            synchronized (this) {
                if (outbounds.get(member) == null) return;
                tests.put(member, new long[]{System.currentTimeMillis(), delay});
            }
            body.append(body.length() > 0 ? ", " : "").append(member).append(": ").append(delay > 0 ? delay + " ms" : "failed");
        }
        log(4, "outbound[" + groupTag + "]: url test: " + body);
        clients.forEach(this::sendGroups);
        platform.sendNotification(new Notification("url-test-" + groupTag, "URL test", 1, "URL test: " + groupTag, url, body.toString()));
    }

    private static List<String> strings(Object value) {
        List<String> list = new ArrayList<>();
        if (value instanceof JSONArray) for (int i = 0; i < ((JSONArray) value).length(); i++) list.add(((JSONArray) value).optString(i));
        else if (value != null) list.add(value.toString());
        return list;
    }
}
