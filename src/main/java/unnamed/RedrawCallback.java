/*
 * Acts once: the first display runs onDrawn and then unregisters the listener from the adapter's
 * current renderer, and losing the display is ignored. onDrawn runs before the removal, so it runs
 * even when renderer is null.
 */
package unnamed;

import io.flutter.embedding.engine.renderer.FlutterRenderer;
import io.flutter.embedding.engine.renderer.FlutterUiDisplayListener;

/**
 * Completes an async redraw once the renderer displays the Flutter UI, then stops listening.
 */
public final class RedrawCallback implements FlutterUiDisplayListener {
    public final SurfaceCallbackAdapter adapter;
    public final Runnable onDrawn;

    public RedrawCallback(SurfaceCallbackAdapter adapter, Runnable onDrawn) {
        this.adapter = adapter;
        this.onDrawn = onDrawn;
    }

    @Override
    public void onFlutterUiNoLongerDisplayed() {
    }

    @Override
    public void onFlutterUiDisplayed() {
        onDrawn.run();
        FlutterRenderer renderer = adapter.renderer;
        if (renderer != null) {
            renderer.removeIsDisplayingFlutterUiListener(this);
        }
    }
}
