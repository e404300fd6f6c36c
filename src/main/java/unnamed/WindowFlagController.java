package unnamed;

import android.view.Window;

public final class WindowFlagController extends InsetsControllerBase {
    public WindowFlagController(Window window) {
        super(window);
    }

    @Override
    public final void setAppearanceLightNavigationBars(boolean light) {
        // light passes 16 and false passes 0; the status bar method below uses 8.
        InsetsAppearance.applyNavigationAppearance(this.target, light ? 16 : 0);
    }

    @Override
    public final void setAppearanceLightStatusBars(boolean light) {
        InsetsAppearance.applyStatusAppearance(this.target, light ? 8 : 0);
    }
}
