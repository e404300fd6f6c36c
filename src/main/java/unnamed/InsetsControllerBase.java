/*
 * Keeps the target window for subclasses, which implement how each bar's light setting is applied
 * to it.
 */
package unnamed;

import android.view.Window;

/**
 * Sets the light appearance of a window's system bars.
 */
public abstract class InsetsControllerBase {
    public final Window target;

    public InsetsControllerBase(Window window) {
        this.target = window;
    }

    public abstract void setAppearanceLightNavigationBars(boolean light);

    public abstract void setAppearanceLightStatusBars(boolean light);
}
