// Stand-in for libbox's NetworkQualityResult (the core is not served): a network quality answer: capacity in bit/s, RPM, latency in ms, accuracy 0 low .. 2 high (upload: not tested).
package io.nekohasekai.libbox;

public class NetworkQualityResult {
    final long downloadCapacity;
    final int downloadRPM, idleLatencyMs, downloadCapacityAccuracy;

    NetworkQualityResult(long downloadCapacity, int downloadRPM, int idleLatencyMs, int downloadCapacityAccuracy) {
        this.downloadCapacity = downloadCapacity;
        this.downloadRPM = downloadRPM;
        this.idleLatencyMs = idleLatencyMs;
        this.downloadCapacityAccuracy = downloadCapacityAccuracy;
    }

    public long getDownloadCapacity() {
        return downloadCapacity;
    }

    public long getUploadCapacity() {
        return 0;
    }

    public int getDownloadRPM() {
        return downloadRPM;
    }

    public int getUploadRPM() {
        return 0;
    }

    public int getIdleLatencyMs() {
        return idleLatencyMs;
    }

    public int getDownloadCapacityAccuracy() {
        return downloadCapacityAccuracy;
    }

    public int getUploadCapacityAccuracy() {
        return 0;
    }

    public int getDownloadRPMAccuracy() {
        return downloadRPM > 0 ? downloadCapacityAccuracy : 0;
    }

    public int getUploadRPMAccuracy() {
        return 0;
    }
}
