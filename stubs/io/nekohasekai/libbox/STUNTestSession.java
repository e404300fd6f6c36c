// Stand-in for libbox's STUNTestSession (the core is not served): a STUN test run through the running core's command client.
package io.nekohasekai.libbox;

public final class STUNTestSession {
    final STUNTest test;

    STUNTestSession(STUNTest test) {
        this.test = test;
    }

    public void cancel() {
        test.cancel();
    }
}
