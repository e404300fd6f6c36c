// Stand-in for the Flutter engine's FlutterView (not served): the view that holds the render
// surface and, while one is shown, the image surface.
package unnamed;

import android.content.Context;
import android.widget.FrameLayout;

public class HostView extends FrameLayout {
    public Object renderSurface;
    public ImageSurface imageView;

    public HostView(Context context) {
        super(context);
    }
}
