// Stand-in for the Flutter engine's FlutterView (not served): the view that holds the render
// surface and, while one is shown, the image surface.
package io.flutter.embedding.android;

import android.content.Context;
import android.widget.FrameLayout;

public class FlutterView extends FrameLayout {
    public Object renderSurface;
    public FlutterImageView imageView;

    public FlutterView(Context context) {
        super(context);
    }
}
