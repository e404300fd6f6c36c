/*
 * Sets light or dark navigation and status bar appearance on a window by passing either the
 * matching light-bars flag or 0 to InsetsAppearance.
 */
package unnamed;

import android.view.Window;
import android.view.WindowInsetsController;

public final class WindowFlagController extends InsetsControllerBase {
    public WindowFlagController(Window window) {
        super(window);
    }

    @Override
    public final void setAppearanceLightNavigationBars(boolean light) {
        // light passes the light-bars flag and false passes 0.
        InsetsAppearance.applyNavigationAppearance(this.target, light ? WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS : 0);
    }

    @Override
    public final void setAppearanceLightStatusBars(boolean light) {
        // The status bar follows the same rule: true sends APPEARANCE_LIGHT_STATUS_BARS and false
        // sends 0.
        InsetsAppearance.applyStatusAppearance(this.target, light ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS : 0);
    }
}
