/*
 * Receives SurfaceHolder callbacks for a Flutter surface view and forwards create, change and
 * destroy to an optional SurfaceListener. Async redraw requests are completed through the Flutter
 * renderer, by registering a RedrawCallback that carries the system's runnable. Below API 26 it
 * uses a different SurfaceModeCallback variant and starts the view fully transparent.
 */
package unnamed;

import android.os.Build;
import android.view.SurfaceHolder;
import io.flutter.embedding.android.FlutterSurfaceView;
import io.flutter.embedding.engine.renderer.FlutterRenderer;

public final class SurfaceCallbackAdapter implements SurfaceHolder.Callback2 {
    public final SurfaceModeCallback surfaceHolderCompat;
    public FlutterRenderer renderer;
    public final SurfaceListener surfaceListener;
    public final FlutterSurfaceView view;
    public final DisplayCallback vsyncCallback = new DisplayCallback(3, this);

    public SurfaceCallbackAdapter(SurfaceListener surfaceListener, FlutterSurfaceView view, FlutterRenderer renderer) {
        boolean legacy = Build.VERSION.SDK_INT < Build.VERSION_CODES.O;
        // Variant 1 is used below API 26 and variant 0 from API 26 on.
        this.surfaceHolderCompat = legacy ? new SurfaceModeCallback(this, 1) : new SurfaceModeCallback(this, 0);
        this.surfaceListener = surfaceListener;
        this.renderer = renderer;
        this.view = view;
        // below API 26 the view starts fully transparent
        if (legacy) {
            view.setAlpha(0.0f);
        }
    }

    @Override
    public final void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        SurfaceListener listener = this.surfaceListener;
        // This and the next two callbacks are skipped when no listener was given.
        if (listener != null) {
            listener.surfaceChanged(surfaceHolder, format, width, height);
        }
    }

    @Override
    public final void surfaceCreated(SurfaceHolder surfaceHolder) {
        SurfaceListener listener = this.surfaceListener;
        if (listener != null) {
            listener.surfaceCreated(surfaceHolder);
        }
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        SurfaceListener listener = this.surfaceListener;
        if (listener != null) {
            listener.surfaceDestroyed(surfaceHolder);
        }
    }

    /**
     * A synchronous redraw request does nothing; redraws are handled by the async variant below.
     */
    @Override
    public final void surfaceRedrawNeeded(SurfaceHolder surfaceHolder) {
    }

    @Override
    public final void surfaceRedrawNeededAsync(SurfaceHolder surfaceHolder, Runnable runnable) {
        FlutterRenderer currentRenderer = this.renderer;
        // With no renderer, nothing is registered.
        if (currentRenderer == null) {
            return;
        }
        // The RedrawCallback holds this adapter and the system's runnable, so the redraw's
        // completion is tied to the renderer's displaying-Flutter-UI event.
        currentRenderer.addIsDisplayingFlutterUiListener(new RedrawCallback(this, runnable));
    }
}
