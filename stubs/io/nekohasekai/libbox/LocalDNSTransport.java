// Stand-in for libbox's LocalDNSTransport (the core is not served): the platform's DNS resolver as the core calls it.
package io.nekohasekai.libbox;

public interface LocalDNSTransport {
    boolean raw();

    void exchange(ExchangeContext ctx, byte[] message);

    void lookup(ExchangeContext ctx, String network, String domain);
}
