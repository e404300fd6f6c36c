// Stand-in for libbox's Libbox (the core is not served): its package functions and constants.
package io.nekohasekai.libbox;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Libbox {
    /** Command ids, shared by clients and the server. */
    public static final int CommandLog = 0, CommandStatus = 1, CommandGroup = 2, CommandClashMode = 3,
            CommandConnections = 4, CommandOutbounds = 5;
    public static final int ConnectionEventNew = 0, ConnectionEventUpdate = 1, ConnectionEventClosed = 2;
    public static final int STUNPhaseBinding = 0, STUNPhaseDone = 1;
    public static final int NetworkQualityPhaseLatency = 0, NetworkQualityPhaseDownload = 1;

    /** The core's working directory, set once per process by setup. */
    static volatile String basePath;

    private Libbox() {
    }

    public static void setup(String basePath) {
        Libbox.basePath = basePath;
    }

    /**
     * This returns a fixed string, while libbox reports the version of the core it was built with.
     */
    public static String version() {
        return "1.0.0-stand-in";
    }

    /** Parses and checks a config; the server runs what this returns. */
    static JSONObject parse(String config) {
        Object value;
        try {
            value = new org.json.JSONTokener(config).nextValue();
        } catch (JSONException e) {
            throw new IllegalArgumentException("decode config: " + e.getMessage());
        }
        if (!(value instanceof JSONObject)) throw new IllegalArgumentException("decode config: not a JSON object");
        JSONObject json = (JSONObject) value;
        JSONArray outbounds = json.optJSONArray("outbounds");
        Set<String> tags = new HashSet<>();
        for (int i = 0; outbounds != null && i < outbounds.length(); i++) {
            JSONObject outbound = outbounds.optJSONObject(i);
            if (outbound == null || outbound.optString("type").isEmpty()) {
                throw new IllegalArgumentException("outbounds[" + i + "]: missing type");
            }
            String tag = outbound.optString("tag");
            if (!tag.isEmpty() && !tags.add(tag)) throw new IllegalArgumentException("duplicate outbound tag: " + tag);
        }
        for (int i = 0; outbounds != null && i < outbounds.length(); i++) {
            JSONObject outbound = outbounds.optJSONObject(i);
            for (String member : members(outbound)) {
                if (!tags.contains(member)) {
                    throw new IllegalArgumentException("outbound/" + outbound.optString("type") + "[" + outbound.optString("tag") + "]: outbound not found: " + member);
                }
            }
        }
        return json;
    }

    /** The outbounds a group names: its members and, for a selector, its default. */
    static List<String> members(JSONObject outbound) {
        List<String> members = new java.util.ArrayList<>();
        JSONArray list = outbound.optJSONArray("outbounds");
        for (int i = 0; list != null && i < list.length(); i++) members.add(list.optString(i));
        if (outbound.has("default")) members.add(outbound.optString("default"));
        return members;
    }

    /**
     * This only checks that the config is a JSON object whose outbounds each have a type, a unique
     * tag and group members that exist. Libbox's checkConfig instead builds the whole service from
     * the config, so it also rejects errors in inbounds, routes and option values.
     */
    public static void checkConfig(String config) {
        parse(config);
    }

    public static StringBox formatConfig(String config) {
        try {
            return new StringBox(parse(config).toString(2));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static String formatBytes(long bytes) {
        if (bytes < 1024) return bytes + " B";
        int unit = (63 - Long.numberOfLeadingZeros(bytes)) / 10;
        return String.format(Locale.ROOT, "%.1f %sB", bytes / Math.pow(1024, unit), "KMGTPE".charAt(unit - 1));
    }

    public static CommandClient newCommandClient(CommandClientHandler handler, CommandClientOptions options) {
        return new CommandClient(handler, options);
    }

    public static CommandClient newStandaloneCommandClient() {
        return new CommandClient(null, new CommandClientOptions());
    }

    public static STUNTest newSTUNTest() {
        return new STUNTest();
    }

    public static NetworkQualityTest newNetworkQualityTest() {
        return new NetworkQualityTest();
    }

    /** Finds the uid owning a local socket in the kernel's tables (/proc/net), as Android before Q allows. */
    public static ConnectionOwner findConnectionOwner(int ipProtocol, String sourceAddress, int sourcePort, String destinationAddress, int destinationPort) {
        String table = ipProtocol == 17 ? "udp" : "tcp";
        try {
            byte[] address = InetAddress.getByName(sourceAddress).getAddress();
            StringBuilder hex = new StringBuilder();
            // The kernel prints each 32-bit word of the address in host (little-endian) order.
            for (int word = 0; word < address.length; word += 4) {
                for (int i = 3; i >= 0; i--) hex.append(String.format("%02X", address[word + i]));
            }
            String local = hex + String.format(":%04X", sourcePort);
            for (String file : new String[]{table, table + "6"}) {
                for (String line : Files.readAllLines(Paths.get("/proc/net", file))) {
                    String[] fields = line.trim().split("\\s+");
                    if (fields.length > 7 && (fields[1].equals(local) || fields[1].endsWith(hex.length() == 8 ? "FFFF0000" + local : local))) {
                        ConnectionOwner owner = new ConnectionOwner();
                        owner.setUserId(Integer.parseInt(fields[7]));
                        return owner;
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("find connection owner: " + e.getMessage(), e);
        }
        throw new IllegalStateException("connection owner not found");
    }

    static StringIterator strings(List<String> list) {
        Iterator<String> items = list.iterator();
        return new StringIterator() {
            @Override
            public boolean hasNext() {
                return items.hasNext();
            }

            @Override
            public String next() {
                return items.next();
            }
        };
    }
}
