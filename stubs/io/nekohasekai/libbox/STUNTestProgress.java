// Stand-in for libbox's STUNTestProgress (the core is not served): a STUN test's state so far (phase Libbox.STUNPhaseBinding or STUNPhaseDone).
package io.nekohasekai.libbox;

public final class STUNTestProgress extends STUNTestResult {
    final int phase;

    STUNTestProgress(int phase, String externalAddr, int latencyMs) {
        super(externalAddr, latencyMs);
        this.phase = phase;
    }

    public int getPhase() {
        return phase;
    }
}
