/*
 * Opens network quality test sessions for a stream handler. createSession starts a BackgroundTask
 * with a new in-app test on its own named thread, and returns a holder that cancels that test.
 * createFallbackSession has the core's standalone command client run the test with options from
 * the listen arguments, reporting through a NetworkQualityTestListener.
 */
package unnamed;

import android.content.Context;

import com.lantatra.sing_box.plugin.NetworkQualityTestListener;

import io.nekohasekai.libbox.Libbox;
import io.nekohasekai.libbox.NetworkQualityTest;

import java.util.Map;

import kotlin.jvm.functions.Function0;
import kotlinx.coroutines.CoroutineScope;

public final class NetworkQualityHandler extends StreamHandlerBase {
    @Override
    public final Function0 createSession(Map params) {
        NetworkQualityTest test = Libbox.newNetworkQualityTest();
        new Thread(new BackgroundTask(this, test, params, 1), "sing-box-network-quality").start();
        return new ResultHolder(9, test);
    }

    @Override
    public final Function0 createFallbackSession(Map params) {
        Object configUrl = params.get("configUrl");
        // A missing, non-string or blank configUrl falls back to the built-in configuration
        // address.
        String url = configUrl instanceof String && !StringBlankCheck.isBlank((String) configUrl)
                ? (String) configUrl : "https://mensura.cdn-apple.com/api/v1/gm/config";
        Object outboundTag = params.get("outboundTag");
        // outboundTag defaults to empty. serial and http3 count only a real Boolean true, so the
        // string "true" means false.
        return new ResultHolder(8, Libbox.newStandaloneCommandClient().startNetworkQualityTest(url,
                outboundTag instanceof String ? (String) outboundTag : "", Boolean.TRUE.equals(params.get("serial")),
                readMaxRuntime(params), Boolean.TRUE.equals(params.get("http3")),
                new NetworkQualityTestListener(this)));
    }

    /** The longest run in seconds, from maxRuntime; 0 (the core's own) when missing or not a number. */
    public static int readMaxRuntime(Map params) {
        Object value = params.get("maxRuntime");
        // intValue truncates, so 7.9 gives 7.
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public NetworkQualityHandler(Context context, CoroutineScope scope) {
        super(context, scope);
    }
}
