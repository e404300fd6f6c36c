// Stand-in for libbox's NetworkQualityProgress (the core is not served): a network quality test's state so far (phase Libbox.NetworkQualityPhaseLatency or Download).
package io.nekohasekai.libbox;

public final class NetworkQualityProgress extends NetworkQualityResult {
    final int phase;
    final long elapsedMs;

    NetworkQualityProgress(int phase, long elapsedMs, long downloadCapacity, int downloadRPM, int idleLatencyMs, int accuracy) {
        super(downloadCapacity, downloadRPM, idleLatencyMs, accuracy);
        this.phase = phase;
        this.elapsedMs = elapsedMs;
    }

    public int getPhase() {
        return phase;
    }

    public long getElapsedMs() {
        return elapsedMs;
    }
}
