/*
 * Holds a list of display features. The constructor keeps the reference it is given, not a copy.
 */
package unnamed;

import java.util.List;

/**
 * A window's layout: its display features.
 */
public final class WindowLayoutData {
    public final List<?> displayFeatures;

    public WindowLayoutData(List<?> displayFeatures) {
        this.displayFeatures = displayFeatures;
    }
}
