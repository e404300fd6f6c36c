package com.mivevel.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.service.notification.StatusBarNotification;
import com.lantatra.sing_box.service.SingBoxTileService;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches MainActivity under Robolectric, then reads lines from standard input and prints
 * each reply and event as one JSON line. Lines:
 * call METHOD JSON | listen CHANNEL JSON | cancel CHANNEL | vpn-consent allow|deny |
 * notification-permission allow|deny | tile-add added|already|declined | boot | package-replaced | tile | tile-click | lock |
 * notification | notification-action TITLE | wait MILLIS.
 * A click on the locked tile runs once the user unlocks, which the host does at once.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private static final String EOF = "\u0000";

    public static void main(String[] args) {
        Result result = new JUnitCore().run(StartApp.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception e) {
                e.printStackTrace();
            }
            lines.add(EOF);
        });
        reader.setDaemon(true);
        reader.start();
        // The app's log goes to standard error.
        org.robolectric.shadows.ShadowLog.stream = System.err;
        AndroidSystem system = new AndroidSystem(line -> {
            System.out.println(line);
            System.out.flush();
        });
        while (true) {
            system.pump();
            String line = lines.poll(5, TimeUnit.MILLISECONDS);
            if (line == null) continue;
            if (line.equals(EOF)) break;
            String[] part = line.trim().split("\\s+", 3);
            String arg = part.length > 1 ? part[1] : "";
            String json = part.length > 2 ? part[2] : null;
            switch (part[0]) {
                case "call": call(system, arg, json); break;
                case "listen": system.dart.listen(arg, json); break;
                case "cancel": system.dart.cancel(arg); break;
                case "vpn-consent": system.vpnConsent(arg.equals("allow")); break;
                case "notification-permission": system.notificationPermission(arg.equals("allow")); break;
                case "tile-add": system.addTileAnswer(arg.equals("added") ? 2 : arg.equals("already") ? 1 : 0); break;
                case "boot": system.broadcast("android.intent.action.BOOT_COMPLETED"); break;
                case "package-replaced": system.broadcast("android.intent.action.MY_PACKAGE_REPLACED"); break;
                case "tile": printTile(system); break;
                case "tile-click": system.tile(SingBoxTileService.class).onClick(); break;
                case "lock": system.setLocked(true, SingBoxTileService.class); break;
                case "notification": printNotifications(system); break;
                case "notification-action": tapAction(system, line.trim().substring("notification-action".length()).trim()); break;
                case "wait": system.waitFor(Long.parseLong(arg)); break;
                case "": break;
                default: System.out.println(new JSONObject().put("unknown", line));
            }
        }
        system.waitFor(200);
    }

    /** As Dart awaits a call, the next line waits for its answer; one that needs the user's answer waits 2 s. */
    private static void call(AndroidSystem system, String method, String json) throws Exception {
        int from = system.lines.size();
        system.dart.call(method, json);
        long end = System.currentTimeMillis() + 2_000;
        while (System.currentTimeMillis() < end && system.lines.subList(from, system.lines.size()).stream()
                .noneMatch(line -> method.equals(line.optString("method")) && "sing_box".equals(line.optString("channel")))) {
            system.waitFor(5);
        }
    }

    /** Each notification that the app has posted, as the status bar keeps it. */
    private static void printNotifications(AndroidSystem system) throws Exception {
        for (StatusBarNotification posted : system.app().getSystemService(NotificationManager.class).getActiveNotifications()) {
            Notification notification = posted.getNotification();
            JSONArray actions = new JSONArray();
            if (notification.actions != null) {
                for (Notification.Action action : notification.actions) actions.put(String.valueOf(action.title));
            }
            System.out.println(new JSONObject().put("notification", new JSONObject()
                    .put("tag", posted.getTag()).put("id", posted.getId()).put("channel", notification.getChannelId())
                    .put("title", text(notification, Notification.EXTRA_TITLE)).put("text", text(notification, Notification.EXTRA_TEXT))
                    .put("subText", text(notification, Notification.EXTRA_SUB_TEXT)).put("actions", actions)));
        }
    }

    private static String text(Notification notification, String extra) {
        CharSequence text = notification.extras.getCharSequence(extra);
        return text == null ? null : text.toString();
    }

    /** The user taps the action TITLE of one of the app's notifications. */
    private static void tapAction(AndroidSystem system, String title) throws Exception {
        for (StatusBarNotification posted : system.app().getSystemService(NotificationManager.class).getActiveNotifications()) {
            Notification.Action[] actions = posted.getNotification().actions;
            for (int i = 0; actions != null && i < actions.length; i++) {
                if (title.equals(String.valueOf(actions[i].title))) {
                    actions[i].actionIntent.send();
                    return;
                }
            }
        }
        System.out.println(new JSONObject().put("unknown", "notification-action " + title));
    }

    private static void printTile(AndroidSystem system) throws Exception {
        android.service.quicksettings.Tile tile = system.tile(SingBoxTileService.class).getQsTile();
        System.out.println(new JSONObject().put("tile", new JSONObject()
                .put("state", tile.getState()).put("label", tile.getLabel())));
    }
}
