/*
 * Starts STUN tests in two ways: createSession runs a libbox STUNTest on a new background thread,
 * while createFallbackSession asks a standalone command client to run one and reports through a
 * StunTestListener. Both return at once with a ResultHolder wrapping the test or session, tagged 9
 * or 8.
 */
package unnamed;

import android.content.Context;

import com.lantatra.sing_box.plugin.StunTestListener;

import io.nekohasekai.libbox.CommandClient;
import io.nekohasekai.libbox.Libbox;
import io.nekohasekai.libbox.STUNTest;
import io.nekohasekai.libbox.STUNTestSession;

import java.util.Map;

import kotlin.jvm.functions.Function0;
import kotlinx.coroutines.CoroutineScope;

public final class StunTestHandler extends StreamHandlerBase {
    @Override
    public final Function0 createSession(Map params) {
        STUNTest stunTest = Libbox.newSTUNTest();
        // Returns without waiting for the thread; the caller gets the test object right away.
        new Thread(new BackgroundTask(this, stunTest, params, 2), "sing-box-stun").start();
        return new ResultHolder(9, stunTest);
    }

    @Override
    public final Function0 createFallbackSession(Map params) {

        CommandClient client = Libbox.newStandaloneCommandClient();

        // A missing, non-string or blank server falls back to the built-in default, e.g. "  " or
        // the number 3478 both yield it.
        Object serverParams = params.get("server");
        String serverString = null;
        if (serverParams instanceof String) {
            serverString = (String) serverParams;
        }
        if (serverString != null) {
            if (StringBlankCheck.isBlank(serverString)) {
                serverString = null;
            }
            if (serverString == null) {
                serverString = "stun.voipgate.com:3478";
            }
        } else {
            serverString = "stun.voipgate.com:3478";
        }

        Object outboundTagParams = params.get("outboundTag");
        String outboundTagString = null;
        if (outboundTagParams instanceof String) {
            outboundTagString = (String) outboundTagParams;
        }

        // A missing or non-string outboundTag becomes the empty string.
        String outboundTag = outboundTagString == null ? "" : outboundTagString;
        StunTestListener handler = new StunTestListener(this);
        STUNTestSession session = client.startSTUNTest(serverString, outboundTag, handler);
        return new ResultHolder(8, session);
    }

    public StunTestHandler(Context context, CoroutineScope scope) {
        super(context, scope);
    }
}
