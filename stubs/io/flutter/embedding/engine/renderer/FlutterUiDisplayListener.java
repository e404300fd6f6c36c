// Stand-in for the Flutter engine's FlutterUiDisplayListener (not served): told by the renderer when
// the Flutter UI is displayed and when it is no longer displayed.
package io.flutter.embedding.engine.renderer;

public interface FlutterUiDisplayListener {
    void onFlutterUiNoLongerDisplayed();

    void onFlutterUiDisplayed();
}
