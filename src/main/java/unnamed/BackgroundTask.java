/*
 * A Runnable that carries one of three jobs, chosen by kind, and runs it on whichever thread
 * executes it. Kind 0 decides from saved preferences whether to start the VPN service after a
 * broadcast, and it always finishes the broadcast's pending result. Kind 1 starts a network
 * quality test. Any other kind starts a STUN test. Both tests read their options from an argument
 * map, fall back to built-in defaults, and report any thrown error through the handler's sendError
 * instead of letting it escape run().
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.util.Log;

import com.lantatra.sing_box.plugin.NetworkQualityTestListener;
import com.lantatra.sing_box.plugin.StunTestListener;
import com.lantatra.sing_box.service.BootReceiver;
import com.lantatra.sing_box.service.SingBoxVpnService;

import go.Seq;

import io.nekohasekai.libbox.NetworkQualityTest;
import io.nekohasekai.libbox.STUNTest;

import java.util.Map;

import kotlin.Result;
import kotlin.Unit;

public final class BackgroundTask implements Runnable {
    /**
     * Picks the job in run(): 0 is the boot restart, 1 is the network quality test, and any other
     * value is the STUN test.
     */
    public final int kind;
    /**
     * These three untyped slots are cast back in run() according to kind, so the constructor used
     * must match the kind.
     */
    public final Object payload;
    public final Object target;
    public final Object arguments;

    /**
     * Builds the kind 0 job. The pending result must still be open, because run() finishes it.
     */
    public BackgroundTask(Context context, String action, BootReceiver bootReceiver, BroadcastReceiver.PendingResult pendingResult) {
        this.kind = 0;
        this.payload = context;
        this.target = action;
        this.arguments = pendingResult;
    }

    /**
     * For kind 1 the handler must be a NetworkQualityHandler and the proxy a NetworkQualityTest.
     * For any other kind they must be a StunTestHandler and a STUNTest, or run() throws
     * ClassCastException.
     */
    public BackgroundTask(StreamHandlerBase streamHandlerBase, Seq.Proxy proxy, Map map, int kind) {
        this.kind = kind;
        this.payload = streamHandlerBase;
        this.target = proxy;
        this.arguments = map;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        if (kind == 0) {
            Context context = (Context) this.payload;
            String action = (String) this.target;
            BroadcastReceiver.PendingResult pendingResult = (BroadcastReceiver.PendingResult) this.arguments;
            try {
                SharedPreferences sharedPreferences = context.getApplicationContext()
                        .getSharedPreferences("sing_box_service", Context.MODE_PRIVATE);
                // A null preferences object fails here with a NullPointerException.
                sharedPreferences.getClass();
                // start on boot if enabled, otherwise only restore a service that was running
                boolean shouldStart = false;
                if (NullSafeStrings.equal(action, "android.intent.action.BOOT_COMPLETED")) {
                    shouldStart = sharedPreferences.getBoolean("startOnBoot", false);
                } else if (sharedPreferences.getBoolean("startOnBoot", false)
                        && sharedPreferences.getBoolean("wasRunning", false)) {
                    shouldStart = true;
                }
                if (shouldStart) {
                    // The service is started only when the VPN is fully stopped; in any other
                    // connection state the running service is left alone.
                    if (VpnStateHolder.current.state == ConnectionState.Stopped) {
                        // Without a saved config there is nothing to start with, so the restart is
                        // skipped and logged.
                        if (NullSafeStrings.readLastConfig(context) == null) {
                            Log.i("sing_box", "boot start skipped: no last config");
                        } else if (VpnService.prepare(context) != null) {
                            Log.i("sing_box", "boot start skipped: VPN permission not granted");
                        } else {
                            Object startResult;
                            try {
                                SingBoxVpnService.Companion.getClass();
                                SingBoxVpnService.Companion.start(context);
                                // A thrown start error is wrapped as a failure result and logged
                                // below, so it does not escape the receiver.
                                startResult = ResultUtils.constructor_impl(Unit.INSTANCE);
                            } catch (Throwable error) {
                                startResult = ResultUtils.constructor_impl(new Result.Failure(error));
                            }
                            Throwable startError = ResultUtils.exceptionOrNull_impl(startResult);
                            if (startError != null) {
                                Log.w("sing_box", "boot start failed", startError);
                            }
                        }
                    }
                }
            } finally {
                // This runs even when a step above throws, so the broadcast is always finished and
                // the system can release the receiver.
                pendingResult.finish();
            }
            return;
        }
        String arg = null;
        if (kind == 1) {
            NetworkQualityHandler payload = (NetworkQualityHandler) this.payload;
            NetworkQualityTest target = (NetworkQualityTest) this.target;
            Map arguments = (Map) this.arguments;
            try {
                // A missing, non-string or blank configUrl falls back to the default config URL.
                // For example, "  " is blank, becomes null and is then replaced.
                Object obj = arguments.get("configUrl");
                String configUrl = obj instanceof String ? (String) obj : null;
                if (configUrl != null) {
                    if (StringBlankCheck.isBlank(configUrl)) {
                        configUrl = null;
                    }
                    arg = configUrl;
                    if (arg == null) {
                        arg = "https://mensura.cdn-apple.com/api/v1/gm/config";
                    }
                } else {
                    arg = "https://mensura.cdn-apple.com/api/v1/gm/config";
                }
                // serial and http3 default to false when they are absent or not Boolean. The
                // maximum runtime is read by NetworkQualityHandler.readMaxRuntime.
                Object obj2 = arguments.get("serial");
                Boolean bool = obj2 instanceof Boolean ? (Boolean) obj2 : null;
                boolean serial = bool != null ? bool.booleanValue() : false;
                int maxRuntime = NetworkQualityHandler.readMaxRuntime(arguments);
                Object obj3 = arguments.get("http3");
                Boolean http3 = obj3 instanceof Boolean ? (Boolean) obj3 : null;
                // Progress and results go to a NetworkQualityTestListener built on the same
                // handler.
                target.start(arg, serial, maxRuntime, http3 != null ? http3.booleanValue() : false, new NetworkQualityTestListener(payload));
                Object constructor_impl = ResultUtils.constructor_impl(Unit.INSTANCE);
                Throwable exceptionOrNull = ResultUtils.exceptionOrNull_impl(constructor_impl);
                if (exceptionOrNull != null) {
                    payload.sendError(PluginSupportKt.errorMessage(exceptionOrNull));
                }
                return;
            } catch (Throwable error) {
                Object failure = ResultUtils.failure(error);
                Throwable exceptionOrNull2 = ResultUtils.exceptionOrNull_impl(failure);
                if (exceptionOrNull2 != null) {
                    payload.sendError(PluginSupportKt.errorMessage(exceptionOrNull2));
                    return;
                }
                return;
            }
        }
        StunTestHandler payload2 = (StunTestHandler) this.payload;
        STUNTest target2 = (STUNTest) this.target;
        Map arguments2 = (Map) this.arguments;
        try {
            // The STUN server follows the same rule as configUrl: a missing, non-string or blank
            // value uses the built-in default host and port.
            Object obj3 = arguments2.get("server");
            String server = obj3 instanceof String ? (String) obj3 : null;
            if (server != null) {
                if (StringBlankCheck.isBlank(server)) {
                    server = null;
                }
                arg = server;
                if (arg == null) {
                    arg = "stun.voipgate.com:3478";
                }
            } else {
                arg = "stun.voipgate.com:3478";
            }
            target2.start(arg, new StunTestListener(payload2));
            Object constructor_impl2 = ResultUtils.constructor_impl(Unit.INSTANCE);
            Throwable exceptionOrNull3 = ResultUtils.exceptionOrNull_impl(constructor_impl2);
            if (exceptionOrNull3 != null) {
                payload2.sendError(PluginSupportKt.errorMessage(exceptionOrNull3));
            }
        } catch (Throwable error2) {
            Object failure2 = ResultUtils.failure(error2);
            Throwable exceptionOrNull4 = ResultUtils.exceptionOrNull_impl(failure2);
            if (exceptionOrNull4 != null) {
                payload2.sendError(PluginSupportKt.errorMessage(exceptionOrNull4));
            }
        }
    }
}
