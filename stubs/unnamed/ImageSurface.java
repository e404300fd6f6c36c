// Stand-in for the Flutter engine's FlutterImageView (not served): a view drawing the frames of an
// image reader while it is attached to the renderer.
package unnamed;

import android.content.Context;
import android.media.ImageReader;
import android.view.View;

public class ImageSurface extends View {
    public final ImageReader imageReader;
    public boolean attached = true;

    public ImageSurface(Context context, ImageReader imageReader) {
        super(context);
        this.imageReader = imageReader;
    }

    public void detachFromRenderer() {
        attached = false;
    }
}
