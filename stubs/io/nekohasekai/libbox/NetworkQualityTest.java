// Stand-in for libbox's NetworkQualityTest (the core is not served): times a request to the given URL
// (latency), then a download from it (capacity); upload is not tested.
package io.nekohasekai.libbox;

import go.Seq;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

public final class NetworkQualityTest implements Seq.Proxy {
    private volatile HttpURLConnection current;
    private volatile boolean cancelled;

    /**
     * Runs on the calling thread. maxRuntimeSeconds bounds the download (0: 10 s); serial and http3
     * change nothing here, as only the download is measured, over HTTP/1.1.
     */
    public void start(String configURL, boolean serial, int maxRuntimeSeconds, boolean http3, NetworkQualityTestHandler handler) {
        try {
            NetworkQualityResult result = run(configURL, maxRuntimeSeconds > 0 ? maxRuntimeSeconds : 10, handler);
            if (!cancelled) handler.onResult(result);
        } catch (Exception e) {
            if (!cancelled) handler.onError(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    public void cancel() {
        cancelled = true;
        HttpURLConnection connection = current;
        if (connection != null) connection.disconnect();
    }

    private NetworkQualityResult run(String url, int maxRuntimeSeconds, NetworkQualityTestHandler handler) throws IOException {
        long started = System.nanoTime(), deadline = started + maxRuntimeSeconds * 1_000_000_000L;
        int latency = Math.max(1, (int) (open(url) / 1_000_000));
        current.disconnect();
        handler.onProgress(new NetworkQualityProgress(Libbox.NetworkQualityPhaseLatency, (System.nanoTime() - started) / 1_000_000, 0, 0, latency, 0));
        long firstByte = open(url), since = System.nanoTime(), reported = since, bytes = 0, capacity = 0;
        int rpm = (int) (60_000_000_000L / Math.max(1_000_000, firstByte));
        try (InputStream in = current.getInputStream()) {
            byte[] buffer = new byte[65536];
            for (int n; (n = in.read(buffer)) >= 0 && System.nanoTime() < deadline; ) {
                bytes += n;
                long now = System.nanoTime();
                capacity = bytes * 8 * 1_000_000_000L / Math.max(1_000_000, now - since);
                if (now - reported >= 250_000_000L) {
                    reported = now;
                    handler.onProgress(new NetworkQualityProgress(Libbox.NetworkQualityPhaseDownload, (now - started) / 1_000_000, capacity, rpm, latency, accuracy(bytes)));
                }
            }
        } finally {
            current.disconnect();
        }
        if (cancelled) throw new IOException("canceled");
        handler.onProgress(new NetworkQualityProgress(Libbox.NetworkQualityPhaseDownload, (System.nanoTime() - started) / 1_000_000, capacity, rpm, latency, accuracy(bytes)));
        return new NetworkQualityResult(capacity, rpm, latency, accuracy(bytes));
    }

    private static int accuracy(long bytes) {
        return bytes >= 1 << 20 ? 2 : bytes >= 1 << 16 ? 1 : 0;
    }

    /** Sends a GET and returns the nanoseconds until the response header; throws on an HTTP error. */
    private long open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
        current = connection;
        if (cancelled) throw new IOException("canceled");
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        long sent = System.nanoTime();
        int code = connection.getResponseCode();
        if (code >= 400) throw new IOException("network quality: HTTP " + code + " from " + url);
        return System.nanoTime() - sent;
    }
}
