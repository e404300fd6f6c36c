/*
 * Reads and sets the content sensitivity of one view in an activity, finding the view by id on
 * every call. It also registers itself with the DisplayCallback it is given. Both calls need API
 * 35: below that, reads report not sensitive, and writes report an error and change nothing.
 */
package unnamed;

import android.app.Activity;
import android.os.Build;
import android.view.View;

public final class ContentSensitivityController {
    public final DisplayCallback holder;
    public final int viewId;
    public Activity activity;

    public ContentSensitivityController(int viewId, Activity hostActivity, DisplayCallback displayCallback) {
        this.activity = hostActivity;
        this.viewId = viewId;
        this.holder = displayCallback;
        // Back-reference so the callback can reach this controller.
        displayCallback.controller = this;
    }

    /**
     * The view API exists only from API 35, so older devices always get CONTENT_SENSITIVITY_NOT_SENSITIVE. Throws if no view with
     * viewId is in the activity.
     */
    public final int getContentSensitivity() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            Activity activity = this.activity;
            int id = this.viewId;
            View flutterView = activity.findViewById(id);
            if (flutterView == null) {
                throw new IllegalArgumentException("FlutterView with ID " + id + "not found");
            }
            return flutterView.getContentSensitivity();
        }
        return View.CONTENT_SENSITIVITY_NOT_SENSITIVE;
    }

    /**
     * Below API 35 the request is reported through ErrorReporter and dropped, so callers should
     * check support first.
     */
    public final void setContentSensitivity(int sensitivity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            ErrorReporter.reportError("isSupported() should be called before attempting to set content sensitivity as it is not supported on this device.");
            return;
        }
        Activity activity = this.activity;
        int id = this.viewId;
        View flutterView = activity.findViewById(id);
        if (flutterView == null) {
            throw new IllegalArgumentException("FlutterView with ID " + id + "not found");
        }
        // An unchanged value returns early, which avoids a needless redraw.
        if (flutterView.getContentSensitivity() == sensitivity) {
            return;
        }
        flutterView.setContentSensitivity(sensitivity);
        // Invalidating makes the view redraw with the new setting.
        flutterView.invalidate();
    }
}
