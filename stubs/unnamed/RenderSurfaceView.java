// Stand-in for the Flutter engine's FlutterSurfaceView (not served): the SurfaceView Flutter
// renders into.
package unnamed;

import android.content.Context;
import android.view.SurfaceView;

public class RenderSurfaceView extends SurfaceView {
    public RenderSurfaceView(Context context) {
        super(context);
    }
}
