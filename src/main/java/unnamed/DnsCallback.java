package unnamed;

import android.net.DnsResolver;
import io.nekohasekai.libbox.ExchangeContext;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * The system resolver's answer for the core: kind 0 a raw wire-format message, kind 1 the
 * addresses of a lookup, one per line. A failing response code goes to the core as that code.
 */
public final class DnsCallback implements DnsResolver.Callback<Object> {
    private final ExchangeContext ctx;
    private final DnsQueryState state;
    private final int kind;

    public DnsCallback(ExchangeContext ctx, DnsQueryState state, int kind) {
        this.ctx = ctx;
        this.state = state;
        this.kind = kind;
    }

    @Override
    public void onAnswer(Object answer, int rcode) {
        try {
            if (kind == 0) {
                ctx.rawSuccess((byte[]) answer);
            } else if (rcode != 0) {
                ctx.errorCode(rcode);
            } else {
                List<String> values = new ArrayList<>();
                for (Object address : (List<?>) answer) {
                    String host = ((InetAddress) address).getHostAddress();
                    if (host != null) values.add(host);
                }
                ctx.success(ListJoiner.join(values, "\n", null, null, null, 62));
            }
            state.complete(null);
        } catch (Throwable e) {
            state.complete(e);
        }
    }

    @Override
    public void onError(DnsResolver.DnsException error) {
        state.complete(error);
    }
}
