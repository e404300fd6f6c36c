/*
 * Thin static wrappers over newer Android platform calls: two ImageReader factories with fixed
 * formats and buffer usages, creating a SurfaceControl transaction and toggling a surface's
 * visibility in it, one biometric prompt setting, and three DnsResolver queries. Each method
 * forwards its arguments to one platform call and adds only fixed constants. Callers keep no state
 * here and may call the methods in any order.
 */
package unnamed;

import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.hardware.HardwareBuffer;
import android.hardware.biometrics.BiometricPrompt;
import android.media.ImageReader;
import android.net.DnsResolver;
import android.net.Network;
import android.os.CancellationSignal;
import android.view.SurfaceControl;

import java.util.concurrent.ExecutorService;

public abstract class AndroidApiCompat {
    /**
     * Up to 3 images can be held at once. Pixels are RGBA_8888, and buffers can be used both as a
     * GPU texture and as a GPU render target.
     */
    public static ImageReader newImageReader(int width, int height) {
        return ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 3, HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE | HardwareBuffer.USAGE_GPU_COLOR_OUTPUT);
    }

    public static SurfaceControl.Transaction newSurfaceTransaction() {
        return new SurfaceControl.Transaction();
    }

    public static void setBiometricConfirmation(BiometricPrompt.Builder builder, boolean required) {
        builder.setConfirmationRequired(required);
    }

    /**
     * type is passed as the DNS record type. All three query wrappers pass FLAG_NO_RETRY.
     */
    public static void queryDnsWithType(DnsResolver dnsResolver, Network network, String domain, int type, ExecutorService executorService, CancellationSignal cancellationSignal, DnsResolver.Callback callback) {
        dnsResolver.query(network, domain, type, DnsResolver.FLAG_NO_RETRY, executorService, cancellationSignal, callback);
    }

    /**
     * Uses the overload of DnsResolver.query that takes no record type, so the name is resolved to
     * addresses rather than to a chosen record type.
     */
    public static void queryDns(DnsResolver dnsResolver, Network network, String domain, ExecutorService executorService, CancellationSignal cancellationSignal, DnsResolver.Callback callback) {
        dnsResolver.query(network, domain, DnsResolver.FLAG_NO_RETRY, executorService, cancellationSignal, callback);
    }

    /**
     * The query bytes must already form a complete DNS message; they reach rawQuery unchanged.
     */
    public static void rawQueryDns(DnsResolver dnsResolver, Network network, byte[] query, ExecutorService executorService, CancellationSignal cancellationSignal, DnsResolver.Callback callback) {
        dnsResolver.rawQuery(network, query, DnsResolver.FLAG_NO_RETRY, executorService, cancellationSignal, callback);
    }

    /**
     * This only records the change in the transaction. The surface keeps its visibility until the
     * transaction is applied; the same holds for showSurface.
     */
    public static void hideSurface(SurfaceControl.Transaction transaction, SurfaceControl surfaceControl) {
        transaction.setVisibility(surfaceControl, false);
    }

    /**
     * Unlike newImageReader, this uses the opaque PRIVATE format, allows up to 7 images at once
     * and asks only for GPU-sampled usage.
     */
    public static ImageReader newPrivateImageReader(int width, int height) {
        return ImageReader.newInstance(width, height, ImageFormat.PRIVATE, 7, HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
    }

    public static void showSurface(SurfaceControl.Transaction transaction, SurfaceControl surfaceControl) {
        transaction.setVisibility(surfaceControl, true);
    }
}
