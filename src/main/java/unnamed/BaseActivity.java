/*
 * Hosts the Flutter UI and, after FlutterActivity's own engine setup has run, adds a new
 * SingBoxPlugin to that engine's plugin registry.
 */
package unnamed;

import com.lantatra.sing_box.SingBoxPlugin;
import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

/**
 * The app's Flutter activity: registers the app's plugins on the engine that FlutterActivity builds.
 */
public class BaseActivity extends FlutterActivity {
    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        flutterEngine.getPlugins().add(new SingBoxPlugin());
    }
}
