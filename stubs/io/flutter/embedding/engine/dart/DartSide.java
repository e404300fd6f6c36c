// Stand-in for the Dart UI (not served): what the Dart side sends on the plugin's channels, as the
// start types it, and each reply and event it gets, written as one JSON line.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class DartSide {
    private final BinaryMessenger messenger;
    private final Consumer<String> out;

    public DartSide(BinaryMessenger messenger, Consumer<String> out) {
        this.messenger = messenger;
        this.out = out;
    }

    /** A method call on the channel "sing_box". */
    public void call(String method, String jsonArguments) throws JSONException {
        // A null reply is printed as notImplemented; Dart's MethodChannel instead throws
        // MissingPluginException from invokeMethod.
        messenger.send("sing_box", new MethodCall(method, parse(jsonArguments)),
                reply -> print("sing_box", method, reply == null ? List.of("notImplemented") : (List<?>) reply));
    }

    /** Starts listening on the event channel "sing_box/<name>". */
    public void listen(String name, String jsonArguments) throws JSONException {
        String channel = "sing_box/" + name;
        messenger.setMessageHandler(channel, (event, reply) -> print(channel, null, (List<?>) event));
        messenger.send(channel, new MethodCall("listen", parse(jsonArguments)),
                reply -> print(channel, "listen", reply == null ? List.of("notImplemented") : (List<?>) reply));
    }

    public void cancel(String name) {
        String channel = "sing_box/" + name;
        messenger.setMessageHandler(channel, null);
        messenger.send(channel, new MethodCall("cancel", null),
                reply -> print(channel, "cancel", reply == null ? List.of("notImplemented") : (List<?>) reply));
    }

    private void print(String channel, String method, List<?> envelope) {
        JSONObject line = new JSONObject();
        try {
            line.put("channel", channel);
            if (method != null) line.put("method", method);
            String kind = (String) envelope.get(0);
            if (kind.equals("success")) {
                line.put(method == null ? "event" : "result", JSONObject.wrap(envelope.get(1)));
            } else if (kind.equals("error")) {
                JSONObject error = new JSONObject().put("code", envelope.get(1)).put("message", envelope.get(2));
                line.put("error", error.putOpt("details", JSONObject.wrap(envelope.get(3))));
            } else {
                line.put(kind, true);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        out.accept(line.toString());
    }

    /** JSON text as the Dart codec hands it over: maps, lists, strings, numbers, booleans, null. */
    static Object parse(String json) throws JSONException {
        if (json == null || json.isBlank()) return null;
        return toJava(new JSONTokener(json).nextValue());
    }

    private static Object toJava(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(toJava(array.get(i)));
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }
}
