package unnamed;

/**
 * Completes an async redraw once the renderer displays the Flutter UI, then stops listening.
 */
public final class RedrawCallback implements UiDisplayListener {
    public final SurfaceCallbackAdapter adapter;
    public final Runnable onDrawn;

    public RedrawCallback(SurfaceCallbackAdapter adapter, Runnable onDrawn) {
        this.adapter = adapter;
        this.onDrawn = onDrawn;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void run() {
        onDrawn.run();
        io.flutter.embedding.engine.renderer.e renderer = adapter.renderer;
        if (renderer != null) {
            renderer.c(this);
        }
    }
}
