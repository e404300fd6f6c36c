// Stand-in for the Flutter engine's FlutterRenderer (not served): it holds the listeners waiting for
// the Flutter UI to be displayed.
package io.flutter.embedding.engine.renderer;

import java.util.ArrayList;
import java.util.List;

public class FlutterRenderer {
    public final List<FlutterUiDisplayListener> listeners = new ArrayList<>();

    /**
     * Unlike Flutter, never calls onFlutterUiDisplayed when already displaying.
     */
    public void addIsDisplayingFlutterUiListener(FlutterUiDisplayListener listener) {
        listeners.add(listener);
    }

    public void removeIsDisplayingFlutterUiListener(FlutterUiDisplayListener listener) {
        listeners.remove(listener);
    }
}
