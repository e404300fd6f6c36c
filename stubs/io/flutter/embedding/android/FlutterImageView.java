// Stand-in for the Flutter engine's FlutterImageView (not served): a view drawing the frames of an
// image reader while it is attached to the renderer.
package io.flutter.embedding.android;

import android.content.Context;
import android.media.ImageReader;
import android.view.View;

public class FlutterImageView extends View {
    public final ImageReader imageReader;
    public boolean attached = true;

    public FlutterImageView(Context context, ImageReader imageReader) {
        super(context);
        this.imageReader = imageReader;
    }

    public void detachFromRenderer() {
        attached = false;
    }
}
