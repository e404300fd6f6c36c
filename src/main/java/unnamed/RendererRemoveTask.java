/*
 * A one-shot listener that acts the first time the renderer reports Flutter UI displayed. It
 * unregisters itself, runs the onDone callback, and then tears down the view's image view unless
 * the view's render surface is a FlutterImageView. Teardown detaches the image view from the
 * renderer, closes its image reader, removes it from the view and clears the field.
 */
package unnamed;

import io.flutter.embedding.android.FlutterImageView;
import io.flutter.embedding.android.FlutterView;
import io.flutter.embedding.engine.renderer.FlutterRenderer;
import io.flutter.embedding.engine.renderer.FlutterUiDisplayListener;

public final class RendererRemoveTask implements FlutterUiDisplayListener {
  public final  FlutterRenderer renderer;
  public final  Runnable onDone;
  public final  FlutterView view;

  public RendererRemoveTask( FlutterView view,  FlutterRenderer renderer,  Runnable onDone) {
    this.renderer = renderer;
    this.onDone = onDone;
    this.view = view;
  }

  /**
   * Only the displayed event drives this task, so there is nothing to do here.
   */
  @Override
  public void onFlutterUiNoLongerDisplayed() {
    // no-op
  }

  @Override
  public void onFlutterUiDisplayed() {
    // Runs the completion callback right after removing this listener from the renderer.
    renderer.removeIsDisplayingFlutterUiListener(this);
    onDone.run();
    FlutterView host = this.view;
    // With a FlutterImageView as the render surface, nothing more is torn down.
    if (host.renderSurface instanceof FlutterImageView) {
      return;
    }
    // A null image view means there is nothing to tear down.
    FlutterImageView imageView = host.imageView;
    if (imageView != null) {
      imageView.detachFromRenderer();
      // Reads the field again after detaching and closes the reader only if an image view is still
      // set.
      host = this.view;
      imageView = host.imageView;
      if (imageView != null) {
        imageView.imageReader.close();
        host.removeView(host.imageView);
        // Clearing the field keeps later code from using an image view whose reader is closed.
        host.imageView = null;
      }
    }
  }
}
