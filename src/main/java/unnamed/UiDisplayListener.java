package unnamed;

/**
 * Told by the renderer when the Flutter UI is displayed (run) and when it starts again (onStart).
 */
public interface UiDisplayListener {
    void onStart();

    void run();
}
