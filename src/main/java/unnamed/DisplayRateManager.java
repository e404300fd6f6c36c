/*
 * Process-wide holder of the display refresh period. register creates the single instance on first
 * use, registers one display listener, and on the first call measures the default display's rate
 * and pushes it to the engine; later calls return the same instance.
 */
package unnamed;

import android.hardware.display.DisplayManager;
import android.view.Display;

import io.flutter.embedding.engine.FlutterJNI;

public final class DisplayRateManager {
    public static DisplayRateManager instance;
    public static DisplayListener listener;
    public final FlutterJNI jni;
    /**
     * -1 means the period has not been measured yet.
     */
    public long refreshPeriodNanos = -1;
    public VsyncCallback vsyncCallback = new VsyncCallback(this, 0L);
    public final DisplayCallback displayCallback = new DisplayCallback(14, this);

    public DisplayRateManager(FlutterJNI flutterJNI) {
        this.jni = flutterJNI;
    }

    public static DisplayRateManager register(DisplayManager displayManager, FlutterJNI flutterJNI) {
        DisplayRateManager displayRateManager;
        DisplayRateManager existing = instance;
        if (existing == null) {
            // Only the first caller's FlutterJNI is kept in jni.
            displayRateManager = new DisplayRateManager(flutterJNI);
            instance = displayRateManager;
        } else {
            displayRateManager = existing;
        }

        if (listener == null) {
            listener = new DisplayListener(displayRateManager, displayManager);
            displayManager.registerDisplayListener(listener, null);
        }
        if (instance.refreshPeriodNanos == -1) {
            float refreshRate = displayManager.getDisplay(Display.DEFAULT_DISPLAY).getRefreshRate();
            // Nanoseconds per frame, truncated: 60 Hz gives 1e9 / 60 = 16,666,666.
            instance.refreshPeriodNanos = (long) (1.0E9d / ((double) refreshRate));
            flutterJNI.setRefreshRateFPS(refreshRate);
        }
        return instance;
    }
}
