/*
 * Applies one light-bar bit through WindowInsetsController by passing that bar's flag as the mask.
 * For example, appearance APPEARANCE_LIGHT_STATUS_BARS makes the status bar light, and 0 makes it
 * dark.
 */
package unnamed;

import android.view.Window;
import android.view.WindowInsetsController;

/**
 * Sets or clears one light-bar appearance flag of a window; the others are kept.
 */
public abstract class InsetsAppearance {
    public static void applyNavigationAppearance(Window window, int appearance) {
        window.getInsetsController().setSystemBarsAppearance(appearance, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }

    public static void applyStatusAppearance(Window window, int appearance) {
        window.getInsetsController().setSystemBarsAppearance(appearance, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    }
}
