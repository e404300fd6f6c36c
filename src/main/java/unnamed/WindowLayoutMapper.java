/*
 * Wraps a new ArrayList copy of a WindowLayoutInfo's display features in WindowLayoutData.
 */
package unnamed;

import android.content.Context;

import androidx.window.extensions.layout.WindowLayoutInfo;

import java.util.ArrayList;

public abstract class WindowLayoutMapper {
    public static WindowLayoutData translate(Context context, WindowLayoutInfo info) {
        return new WindowLayoutData(new ArrayList<>(info.getDisplayFeatures()));
    }
}
