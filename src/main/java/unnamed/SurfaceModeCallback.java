/*
 * Pairs a SurfaceCallbackAdapter with a mode number, both fixed at construction and read as public
 * fields.
 */
package unnamed;

/**
 * The adapter's surface holder helper; mode 0 from API 26, mode 1 below.
 */
public final class SurfaceModeCallback {
    public final SurfaceCallbackAdapter adapter;
    public final int mode;

    public SurfaceModeCallback(SurfaceCallbackAdapter adapter, int mode) {
        this.adapter = adapter;
        this.mode = mode;
    }
}
