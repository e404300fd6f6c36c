// Stand-in for libbox's STUNTestResult (the core is not served): a STUN test's answer: the mapped address, latency (ms) and NAT behaviour (0: not tested).
package io.nekohasekai.libbox;

public class STUNTestResult {
    final String externalAddr;
    final int latencyMs;

    STUNTestResult(String externalAddr, int latencyMs) {
        this.externalAddr = externalAddr;
        this.latencyMs = latencyMs;
    }

    public String getExternalAddr() {
        return externalAddr;
    }

    public int getLatencyMs() {
        return latencyMs;
    }

    public int getNATMapping() {
        return 0;
    }

    public int getNATFiltering() {
        return 0;
    }

    public boolean getNATTypeSupported() {
        return false;
    }
}
