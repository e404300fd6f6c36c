// Stand-in for the Flutter engine's renderer (io.flutter.embedding.engine.renderer.e, not served):
// it holds the listeners waiting for the Flutter UI to be displayed; a = add, c = remove.
package io.flutter.embedding.engine.renderer;

import java.util.ArrayList;
import java.util.List;
import unnamed.UiDisplayListener;

public class e {
    public final List<UiDisplayListener> listeners = new ArrayList<>();

    public void a(UiDisplayListener listener) {
        listeners.add(listener);
    }

    public void c(UiDisplayListener listener) {
        listeners.remove(listener);
    }
}
