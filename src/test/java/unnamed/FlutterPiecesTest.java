/*
 * Tests embedding helpers built on real Flutter classes under Robolectric. A display-rate manager
 * is made once and passes the display's refresh rate only to the first engine handle. An adapter
 * forwards surface callbacks and holds an async redraw until the renderer reports a displayed
 * frame. A removal task drops the image view once the UI shows, and a controller reads and sets
 * content sensitivity on a view found by id.
 */
package unnamed;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.media.ImageReader;
import android.view.SurfaceHolder;
import android.view.View;
import org.robolectric.RuntimeEnvironment;
import io.flutter.embedding.engine.FlutterJNI;
import io.flutter.embedding.android.FlutterImageView;
import io.flutter.embedding.android.FlutterSurfaceView;
import io.flutter.embedding.android.FlutterView;
import io.flutter.embedding.engine.renderer.FlutterRenderer;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FlutterPiecesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void refreshPeriodIsReadOnceAndPassedToTheEngine() {
        // Clearing the static instance and listener makes the register call below a first
        // registration, whatever earlier tests did.
        DisplayRateManager.instance = null;
        DisplayRateManager.listener = null;
        DisplayManager displays = context.getSystemService(DisplayManager.class);
        FlutterJNI jni = new FlutterJNI();
        FlutterJNI later = new FlutterJNI();
        DisplayRateManager manager = DisplayRateManager.register(displays, jni);
        assertEquals(60f, jni.refreshRateFPS, 0f);
        // The period follows from 60 fps: 1,000,000,000 / 60 = 16,666,666 ns after truncation.
        assertEquals(16_666_666L, manager.refreshPeriodNanos);
        assertSame(manager, DisplayRateManager.register(displays, later));
        // A second register returns the same manager and does not set a rate on the later handle.
        assertEquals(0f, later.refreshRateFPS, 0f);
    }

    @Test
    public void surfaceEventsReachTheListenerAndAsyncRedrawWaitsForTheRenderer() {
        List<String> events = new ArrayList<>();
        SurfaceListener listener = new SurfaceListener() {
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                events.add("changed " + width + "x" + height);
            }

            public void surfaceCreated(SurfaceHolder holder) {
                events.add("created");
            }

            public void surfaceDestroyed(SurfaceHolder holder) {
                events.add("destroyed");
            }
        };
        FlutterRenderer renderer = new FlutterRenderer();
        FlutterSurfaceView view = new FlutterSurfaceView(context);
        SurfaceCallbackAdapter adapter = new SurfaceCallbackAdapter(listener, view, renderer);
        SurfaceHolder holder = view.getHolder();
        adapter.surfaceCreated(holder);
        adapter.surfaceChanged(holder, 1, 2, 3);
        adapter.surfaceDestroyed(holder);
        assertEquals(List.of("created", "changed 2x3", "destroyed"), events);

        boolean[] drawn = {false};
        // The redraw callback is held back until the renderer's listener fires. The adapter's
        // listener is the first one registered, and it removes itself after firing.
        adapter.surfaceRedrawNeededAsync(holder, () -> drawn[0] = true);
        assertFalse(drawn[0]);
        renderer.listeners.get(0).onFlutterUiDisplayed();
        assertTrue(drawn[0]);
        assertTrue(renderer.listeners.isEmpty());
    }

    @Test
    public void removeTaskTearsDownTheImageViewOnce() {
        FlutterView host = new FlutterView(context);
        FlutterImageView image = new FlutterImageView(context, ImageReader.newInstance(4, 4, 1, 1));
        host.addView(image);
        host.imageView = image;
        FlutterRenderer renderer = new FlutterRenderer();
        int[] done = {0};
        RendererRemoveTask task = new RendererRemoveTask(host, renderer, () -> done[0]++);
        renderer.addIsDisplayingFlutterUiListener(task);
        task.onFlutterUiDisplayed();
        // A second display callback runs the completion again but leaves the teardown as already
        // done: image detached, removed from the host and cleared from imageView.
        task.onFlutterUiDisplayed();
        assertEquals(2, done[0]);
        assertFalse(image.attached);
        assertNull(host.imageView);
        assertEquals(0, host.getChildCount());
        assertTrue(renderer.listeners.isEmpty());

        // When the host's render surface is the image view itself, the task leaves imageView
        // untouched.
        host.renderSurface = image;
        host.imageView = image;
        task.onFlutterUiDisplayed();
        assertSame(image, host.imageView);
    }

    @Test
    public void contentSensitivityIsReadAndSetOnTheView() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        View view = new View(activity);
        view.setId(7);
        activity.setContentView(view);
        // The controller finds the view by id 7 in the activity. Id 8 matches no view, so reading
        // its sensitivity throws IllegalArgumentException.
        ContentSensitivityController controller = new ContentSensitivityController(7, activity, new DisplayCallback(0, null));
        controller.setContentSensitivity(View.CONTENT_SENSITIVITY_SENSITIVE);
        assertEquals(View.CONTENT_SENSITIVITY_SENSITIVE, view.getContentSensitivity());
        assertEquals(View.CONTENT_SENSITIVITY_SENSITIVE, controller.getContentSensitivity());
        assertThrows(IllegalArgumentException.class, () -> new ContentSensitivityController(8, activity, new DisplayCallback(0, null)).getContentSensitivity());
    }
}
