/*
 * Answers libbox's local DNS requests through Android's DnsResolver on the network kept in
 * DefaultNetworkHolder. exchange sends a raw DNS message, while lookup resolves a name: below API
 * 29 it calls the network's blocking getAllByName, otherwise it starts an asynchronous query
 * filtered by address family. Each asynchronous path first registers a cancel hook on the
 * ExchangeContext. It then starts the query on a shared thread pool, blocks the calling thread on
 * the DnsQueryState latch and rethrows any recorded error unchecked.
 */
package com.lantatra.sing_box.service;

import android.net.DnsResolver;
import android.net.Network;
import android.os.Build;
import android.os.CancellationSignal;

import io.nekohasekai.libbox.ExchangeContext;
import io.nekohasekai.libbox.LocalDNSTransport;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.AndroidApiCompat;
import unnamed.DefaultNetworkHolder;
import unnamed.DnsCallback;
import unnamed.DnsQueryState;
import unnamed.ErrorReporter;
import unnamed.ListJoiner;

/**
 * Local DNS transport for sing-box that resolves through the system resolver of the
 * current default network.
 */
public final class LocalResolver implements LocalDNSTransport {

    /**
     * Response code passed to errorCode when the pre-API-29 path gets UnknownHostException; no
     * other failure is mapped to a code here.
     */
    private static final int RCODE_NXDOMAIN = 3;
    /**
     * Shared by every query as the callback executor; the cached pool reuses idle threads and
     * creates new ones on demand, and daemon threads do not keep the JVM from exiting.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "sing-box-dns");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Single shared instance, returned by PlatformInterfaceImpl.localDNSTransport; the private
     * constructor allows no other instances from outside.
     */
    public static final LocalResolver INSTANCE = new LocalResolver();

    private LocalResolver() {
    }

    @Override
    public boolean raw() {
        // True from API 29 up, the level where DnsResolver exists.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    @Override
    public void exchange(final ExchangeContext ctx, final byte[] message) {
        try {
            Network network = DefaultNetworkHolder.network;
            // Without a default network the query is reported and abandoned: neither success nor
            // errorCode is called on ctx.
            if (network == null) {
                ErrorReporter.report("missing default interface");
                return;
            }
            final DnsQueryState state = new DnsQueryState();
            CancellationSignal signal = new CancellationSignal();
            // The hook both cancels the platform query and completes the state, so the await below
            // returns even if no callback ever arrives.
            ctx.onCancel(() -> {
                signal.cancel();
                state.complete(new CancellationException("dns query cancelled"));
            });
            AndroidApiCompat.rawQueryDns(DnsResolver.getInstance(), network, message, executor, signal, new DnsCallback(ctx, state, 0));
            // Blocks until the callback or a cancellation completes the query.
            state.latch.await();
            Throwable error = state.error.get();
            if (error != null) throw error;
        } catch (Throwable e) {
            // Any throwable, checked or not, is rethrown unchanged through sneakyThrow instead of
            // being wrapped.
            throw sneakyThrow(e);
        }
    }

    @Override
    public void lookup(final ExchangeContext ctx, String network, final String domain) {
        try {
            final Network defaultNetwork = DefaultNetworkHolder.network;
            if (defaultNetwork == null) {
                ErrorReporter.report("missing default interface");
                return;
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // DnsResolver.query is API 29+; fall back to the blocking resolver below it.
                java.net.InetAddress[] addresses;
                try {
                    addresses = defaultNetwork.getAllByName(domain);
                } catch (java.net.UnknownHostException e) {
                    // An unresolvable name becomes an NXDOMAIN code for the core rather than an
                    // exception.
                    ctx.errorCode(RCODE_NXDOMAIN);
                    return;
                }
                java.util.ArrayList<String> values = new java.util.ArrayList<>();
                for (java.net.InetAddress address : addresses) {
                    String host = address.getHostAddress();
                    if (host != null) values.add(host);
                }
                ctx.success(ListJoiner.join(values, "\n", null, null, null, 62));
                return;
            }
            final DnsQueryState state = new DnsQueryState();
            CancellationSignal signal = new CancellationSignal();
            ctx.onCancel(() -> {
                signal.cancel();
                state.complete(new CancellationException("dns query cancelled"));
            });
            DnsCallback callback = new DnsCallback(ctx, state, 1);
            // A network string ending in "4", such as "udp4", asks for A records only, one ending
            // in "6" for AAAA only; anything else leaves the type null and queries without a type
            // filter.
            Integer queryType = network.endsWith("4") ? Integer.valueOf(DnsResolver.TYPE_A)
                    : network.endsWith("6") ? Integer.valueOf(DnsResolver.TYPE_AAAA)
                    : null;
            DnsResolver resolver = DnsResolver.getInstance();
            if (queryType != null) {
                AndroidApiCompat.queryDnsWithType(resolver, defaultNetwork, domain, queryType,
                        executor, signal, callback);
            } else {
                AndroidApiCompat.queryDns(resolver, defaultNetwork, domain, executor, signal, callback);
            }
            // Blocks until the callback or a cancellation completes the query.
            state.latch.await();
            Throwable error = state.error.get();
            if (error != null) throw error;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /** Rethrows the original throwable unchanged. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Type erasure removes the cast to T at runtime, so the original throwable is thrown as
        // is; the RuntimeException return type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }

}
