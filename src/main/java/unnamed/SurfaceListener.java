/*
 * Receives a SurfaceHolder's three lifecycle calls: creation, format or size change, and
 * destruction.
 */
package unnamed;

import android.view.SurfaceHolder;

public interface SurfaceListener {
    void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height);

    void surfaceCreated(SurfaceHolder surfaceHolder);

    void surfaceDestroyed(SurfaceHolder surfaceHolder);
}
