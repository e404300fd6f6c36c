// Stand-in for the shared_preferences plugin's legacy API (the plugin is not served): the suspend
// function that SetDoubleContinuation re-enters, storing in the app's SharedPreferences.
package io.flutter.plugins.sharedpreferences;

import android.content.Context;
import kotlin.coroutines.Continuation;

public class SharedPreferencesApiRegistrar {
    private final Context context;

    public SharedPreferencesApiRegistrar(Context context) {
        this.context = context;
    }

    /** Stores the double as its decimal text; answers whether it was written. */
    public Object setDouble(String key, double value, Continuation continuation) {
        return context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putString(key, Double.toString(value)).commit();
    }
}
