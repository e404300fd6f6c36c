// Stand-in for libbox's STUNTest (the core is not served): a STUN binding request (RFC 5389) over UDP
// to host:port, reporting the mapped address and the round trip; NAT behaviour is not tested.
package io.nekohasekai.libbox;

import go.Seq;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Sends one STUN binding request with a random transaction ID over UDP, up to three times with
 * one-second timeouts, and accepts only replies whose cookie and transaction ID match. The mapped
 * address comes from XOR-MAPPED-ADDRESS, or MAPPED-ADDRESS if no XOR form appears; latency counts
 * from the latest send. cancel closes the shared socket, and the cancelled flag suppresses the
 * final callback.
 */
public final class STUNTest implements Seq.Proxy {
    private static final int MAGIC_COOKIE = 0x2112A442;
    private volatile DatagramSocket socket;
    private volatile boolean cancelled;

    /** Runs the test on the calling thread; the handler gets progress, then the result or an error. */
    public void start(String server, STUNTestHandler handler) {
        try {
            STUNTestResult result = run(server, handler);
            if (!cancelled) handler.onResult(result);
        } catch (Exception e) {
            if (!cancelled) handler.onError(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    public void cancel() {
        cancelled = true;
        DatagramSocket current = socket;
        if (current != null) current.close();
    }

    private STUNTestResult run(String server, STUNTestHandler handler) throws Exception {
        URI uri = URI.create("stun://" + server);
        if (uri.getHost() == null) throw new IllegalArgumentException("stun: invalid server: " + server);
        InetAddress address = InetAddress.getByName(uri.getHost());
        int port = uri.getPort() < 0 ? 3478 : uri.getPort();
        byte[] request = new byte[20];
        new SecureRandom().nextBytes(request);
        ByteBuffer.wrap(request).putShort((short) 1).putShort((short) 0).putInt(MAGIC_COOKIE);
        try (DatagramSocket udp = new DatagramSocket()) {
            socket = udp;
            if (cancelled) udp.close();
            udp.setSoTimeout(1000);
            handler.onProgress(new STUNTestProgress(Libbox.STUNPhaseBinding, "", 0));
            byte[] reply = new byte[1024];
            for (int attempt = 0; attempt < 3; attempt++) {
                long sent = System.nanoTime();
                udp.send(new DatagramPacket(request, request.length, address, port));
                try {
                    while (true) {
                        DatagramPacket packet = new DatagramPacket(reply, reply.length);
                        udp.receive(packet);
                        ByteBuffer in = ByteBuffer.wrap(reply, 0, packet.getLength());
                        if (packet.getLength() < 20 || !Arrays.equals(Arrays.copyOfRange(reply, 4, 20), Arrays.copyOfRange(request, 4, 20))) continue;
                        int type = in.getShort() & 0xffff;
                        if (type != 0x0101) throw new IllegalStateException("stun: error response from " + server);
                        int latency = (int) ((System.nanoTime() - sent) / 1_000_000);
                        String mapped = mappedAddress(in, Math.min(packet.getLength(), 20 + (in.getShort() & 0xffff)), request);
                        handler.onProgress(new STUNTestProgress(Libbox.STUNPhaseDone, mapped, latency));
                        return new STUNTestResult(mapped, latency);
                    }
                } catch (SocketTimeoutException e) {
                    // no answer to this attempt: send again
                }
            }
            throw new IllegalStateException("stun: no response from " + server);
        }
    }

    /** Reads XOR-MAPPED-ADDRESS (or MAPPED-ADDRESS) from the attributes after the header. */
    private static String mappedAddress(ByteBuffer in, int end, byte[] request) throws Exception {
        String found = null;
        for (int offset = 20; offset + 4 <= end; ) {
            int type = in.getShort(offset) & 0xffff, length = in.getShort(offset + 2) & 0xffff;
            boolean xor = type == 0x0020;
            if ((xor || type == 0x0001) && offset + 4 + length <= end && length >= 8) {
                byte[] address = new byte[in.get(offset + 5) == 2 ? 16 : 4];
                int port = in.getShort(offset + 6) & 0xffff;
                for (int i = 0; i < address.length; i++) {
                    address[i] = (byte) (in.get(offset + 8 + i) ^ (xor ? request[4 + i] : 0));
                }
                if (xor) port ^= MAGIC_COOKIE >>> 16;
                String host = InetAddress.getByAddress(address).getHostAddress();
                found = (address.length == 16 ? "[" + host + "]" : host) + ":" + port;
                if (xor) return found;
            }
            offset += 4 + ((length + 3) & ~3);
        }
        if (found == null) throw new IllegalStateException("stun: no mapped address in the response");
        return found;
    }
}
