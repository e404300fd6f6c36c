/*
 * Plays Android and the user around the app under Robolectric. The constructor resets the
 * process-wide state left in the JVM and builds MainActivity. It then hooks up a DartSide whose
 * printed lines are parsed into lines and passed to out. pump idles the main looper and creates,
 * starts and destroys the services the app asked for, until a round changes nothing; waitFor, call
 * and await all loop on it. The answer methods complete the dialogs the app opened. The nested
 * shadows replace the platform's tile host, TUN device and add-tile dialog.
 */
package com.mivevel.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.app.StatusBarManager;
import android.content.ComponentName;
import android.graphics.drawable.Icon;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.service.quicksettings.TileService;
import com.lantatra.sing_box.service.SingBoxTileService;
import com.lantatra.sing_box.service.SingBoxVpnService;
import io.flutter.embedding.engine.dart.DartSide;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.function.Predicate;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTileService;
import org.robolectric.shadows.ShadowVpnService;
import unnamed.VpnState;
import unnamed.VpnStateHolder;

/**
 * The host's part under Robolectric, for the start and the tests: it launches MainActivity, runs the
 * services that the app starts and stops, and gives the user's and the system's answers.
 */
public final class AndroidSystem {
    /**
     * Built through setup, so it has already gone through create, start and resume.
     */
    public final MainActivity activity;
    public final DartSide dart;
    /** Every line the Dart side printed, in order. */
    public final List<JSONObject> lines = new CopyOnWriteArrayList<>();
    private final ActivityController<MainActivity> controller;
    /**
     * Holds one controller per service class name, as Android runs a single instance of each
     * service, and keeps insertion order.
     */
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * Built on first use by tile and kept for the rest of the run.
     */
    private TileService tile;

    public AndroidSystem(Consumer<String> out) {
        // A new process: no service state or core is left from an earlier run in this JVM.
        SingBoxVpnService previous = SingBoxVpnService.getInstance();
        // This must run before setInstance(null) below, after which the old instance's server
        // can't be reached.
        if (previous != null && previous.getCommandServer() != null) previous.getCommandServer().close();
        VpnStateHolder.current = new VpnState();
        // Handlers left from an earlier activity must not hear this run's states.
        VpnStateHolder.listeners.clear();
        SingBoxTileService.Companion.getStatusListenerRegistered().set(false);
        SingBoxVpnService.setInstance(null);
        SingBoxVpnService.setPendingStop(false);
        // Until the user consents, VpnService.prepare asks for the consent dialog.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.CONSENT"));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        dart = new DartSide(activity.getFlutterEngine().getDartExecutor().getDartSide(), line -> {
            try {
                // A line that isn't JSON stops the run with IllegalStateException instead of being
                // forwarded.
                lines.add(new JSONObject(line));
            } catch (org.json.JSONException e) {
                throw new IllegalStateException(e);
            }
            out.accept(line);
        });
    }

    public Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs what is due on the main looper, and starts and stops the services the app asked for. */
    public void pump() {
        // Each round may post more looper work or start more services, so pump repeats until a
        // round changes nothing. The cap of 10 rounds stops services that keep restarting each
        // other.
        for (int round = 0; round < 10; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean changed = false;
            Intent intent;
            while ((intent = shadowOf(app()).getNextStartedService()) != null) {
                // Each start reaches the service with the intent as it was sent.
                service(intent.getComponent().getClassName(), intent).withIntent(intent).startCommand(0, 1);
                changed = true;
            }
            while ((intent = shadowOf(app()).getNextStoppedService()) != null) {
                changed |= destroy(intent.getComponent().getClassName());
            }
            // The keys are copied first because destroy removes entries from services while the
            // loop walks them.
            for (String name : services.keySet().toArray(new String[0])) {
                if (shadowOf(services.get(name).get()).isStoppedBySelf()) changed |= destroy(name);
            }
            if (!changed) return;
        }
    }

    /** Waits in real time while the main looper keeps running. */
    public void waitFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The do-while runs pump at least once, so waitFor(0) still pumps once and sleeps 5 ms.
        do {
            pump();
            Thread.sleep(5);
        } while (System.currentTimeMillis() < end);
    }

    /** Calls METHOD on the plugin and waits for its answer: {"result": ...} or {"error": {...}}. */
    public JSONObject call(String method, String json) throws Exception {
        // from is taken before the call, so only replies printed after it can match.
        int from = lines.size();
        dart.call(method, json);
        return await(from, line -> method.equals(line.optString("method")) && "sing_box".equals(line.optString("channel")));
    }

    /** Waits, running the main looper, for the first line from index FROM on that matches. */
    public JSONObject await(int from, Predicate<JSONObject> match) throws InterruptedException {
        // Gives up after 10 s with an AssertionError listing the lines seen since from. Each pass
        // rescans from from, so a line printed during pump still counts.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            pump();
            for (int i = from; i < lines.size(); i++) {
                if (match.test(lines.get(i))) return lines.get(i);
            }
            Thread.sleep(5);
        }
        throw new AssertionError("no such line after " + lines.subList(from, lines.size()));
    }

    /** The user's answer to the VPN consent dialog, or consent given beforehand when none is open. */
    public void vpnConsent(boolean allow) {
        // With no result set, VpnService.prepare returns null, meaning consent is already given. A
        // denial keeps the consent intent, so later prepare calls still ask.
        if (allow) ShadowVpnService.setPrepareResult(null);
        // Takes the next pending result request, if any, and answers it as the dialog would.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (request != null) {
            shadowOf(activity).receiveResult(request.intent, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        }
    }

    /** The user's answer to the notification permission dialog, as the system returns it to the activity. */
    public void notificationPermission(boolean allow) {
        String permission = "android.permission.POST_NOTIFICATIONS";
        if (allow) shadowOf(app()).grantPermissions(permission);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (request != null) {
            // The system returns RESULT_OK for a permission request either way. The answer is in
            // the result arrays: 0 for granted and -1 for denied.
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {permission})
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {allow ? 0 : -1}));
        }
    }

    public void broadcast(String action) {
        // setPackage limits delivery to this app's receivers.
        app().sendBroadcast(new Intent(action).setPackage(app().getPackageName()));
    }

    /** The quick settings tile as the system binds it: created once, then listening. */
    public TileService tile(Class<? extends TileService> type) {
        // Created and set listening only once; later calls return the same service.
        if (tile == null) {
            tile = Robolectric.buildService(type).create().get();
            tile.onStartListening();
        }
        return tile;
    }

    public void setLocked(boolean locked, Class<? extends TileService> type) {
        // Sets both the keyguard and the tile's own flag, so KeyguardManager and
        // TileService.isLocked agree.
        shadowOf(app().getSystemService(android.app.KeyguardManager.class)).setKeyguardLocked(locked);
        shadowOf(tile(type)).setLocked(locked);
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T running(Class<T> type) {
        // Null until the app starts that service, and null again once it is destroyed.
        ServiceController<? extends Service> service = services.get(type.getName());
        return service == null ? null : (T) service.get();
    }

    private ServiceController<? extends Service> service(String name, Intent intent) {
        // Builds and creates a service only on its first start, so onCreate runs once per
        // instance. A class name that can't be loaded throws IllegalStateException.
        return services.computeIfAbsent(name, n -> {
            try {
                return Robolectric.buildService(Class.forName(n).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private boolean destroy(String name) {
        // Returns whether a service was running, so pump knows the round changed something.
        // Unknown names do nothing.
        ServiceController<? extends Service> service = services.remove(name);
        if (service != null) service.destroy();
        return service != null;
    }

    /** The user's answer to the status bar's "add tile" dialog (a StatusBarManager result code). */
    public void addTileAnswer(int code) {
        // The callback is taken and cleared first, so a second answer without a new request does
        // nothing. The answer runs on the executor the app supplied. Code 2 means the tile was
        // added, 1 already added, 0 not added.
        Consumer<Integer> callback = StatusBar.callback;
        StatusBar.callback = null;
        if (callback != null) StatusBar.executor.execute(() -> callback.accept(code));
    }

    /** The tile's host: a click that opens the app starts its activity and collapses the panel. */
    @Implements(value = TileService.class, minSdk = 34)
    public static class Tile extends ShadowTileService {
        @Implementation
        protected void startActivityAndCollapse(PendingIntent intent) throws PendingIntent.CanceledException {
            // Sends the PendingIntent at once. This shadow applies from API 34.
            intent.send();
        }
    }

    /** The TUN device: established as a file; the builder of the last one is kept. */
    @Implements(VpnService.Builder.class)
    public static class TunDevice {
        public static VpnService.Builder last;
        @RealObject private VpnService.Builder builder;

        @Implementation
        protected ParcelFileDescriptor establish() throws java.io.IOException {
            // The builder that established the latest device stays readable after the service
            // returns.
            last = builder;
            java.io.File device = java.io.File.createTempFile("tun", null);
            // A temporary file opened read-write gives the service a real descriptor, so establish
            // never returns null.
            return ParcelFileDescriptor.open(device, ParcelFileDescriptor.MODE_READ_WRITE);
        }
    }

    /** The status bar's "add tile" dialog, open until the user answers. */
    @Implements(value = StatusBarManager.class, minSdk = 33)
    public static class StatusBar {
        /**
         * These fields are static because Robolectric creates a shadow per manager, and
         * addTileAnswer reads them from outside.
         */
        static Executor executor;
        static Consumer<Integer> callback;

        @Implementation
        protected void requestAddTileService(ComponentName component, CharSequence label, Icon icon,
                Executor resultExecutor, Consumer<Integer> resultCallback) {
            // Records the request without answering it, so the dialog stays open until
            // addTileAnswer. A new request replaces an unanswered one.
            executor = resultExecutor;
            callback = resultCallback;
        }
    }
}
