package unnamed;

public final class RendererRemoveTask implements UiDisplayListener {
  public final  io.flutter.embedding.engine.renderer.e renderer;
  public final  Runnable onDone;
  public final  HostView view;

  public RendererRemoveTask( HostView view,  io.flutter.embedding.engine.renderer.e renderer,  Runnable onDone) {
    this.renderer = renderer;
    this.onDone = onDone;
    this.view = view;
  }

  @Override
  public void onStart() {
    // no-op
  }

  @Override
  public void run() {
    // Runs the completion callback right after renderer.c(this).
    renderer.c(this);
    onDone.run();
    HostView host;
    // With an ImageSurface as the render surface, nothing more is torn down.
    if ((host = this.view).renderSurface instanceof ImageSurface) {
      return;
    }
    ImageSurface imageView;
    if ((imageView = host.imageView) != null) {
      imageView.detachFromRenderer();
      host = this.view;
      imageView = host.imageView;
      if (imageView != null) {
        // The reader is closed before the view is removed. The field is then cleared, so a later
        // run skips this block.
        imageView.imageReader.close();
        host.removeView(host.imageView);
        host.imageView = null;
      }
    }
  }
}
