// Stand-in for libbox's STUNTestHandler (the core is not served): the callbacks of a STUN test.
package io.nekohasekai.libbox;

public interface STUNTestHandler {
    void onError(String message);

    void onProgress(STUNTestProgress progress);

    void onResult(STUNTestResult result);
}
