// Stand-in for libbox's NetworkQualityTestHandler (the core is not served): the callbacks of a network quality test.
package io.nekohasekai.libbox;

public interface NetworkQualityTestHandler {
    void onError(String message);

    void onProgress(NetworkQualityProgress progress);

    void onResult(NetworkQualityResult result);
}
