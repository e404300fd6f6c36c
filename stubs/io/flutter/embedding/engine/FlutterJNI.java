// Stand-in for the Flutter engine's FlutterJNI (the engine is not served): it keeps the display's
// refresh rate that the engine is given.
package io.flutter.embedding.engine;

public class FlutterJNI {
    public float refreshRateFPS;

    public void setRefreshRateFPS(float refreshRateFPS) {
        this.refreshRateFPS = refreshRateFPS;
    }
}
