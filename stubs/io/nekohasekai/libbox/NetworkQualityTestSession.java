// Stand-in for libbox's NetworkQualityTestSession (the core is not served): a network quality test run through the running core's command client.
package io.nekohasekai.libbox;

public final class NetworkQualityTestSession {
    final NetworkQualityTest test;

    NetworkQualityTestSession(NetworkQualityTest test) {
        this.test = test;
    }

    public void cancel() {
        test.cancel();
    }
}
