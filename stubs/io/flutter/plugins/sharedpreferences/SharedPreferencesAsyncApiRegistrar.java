// Stand-in for the shared_preferences plugin's async API (the plugin is not served): the suspend
// functions that its continuation frames re-enter, storing in the app's SharedPreferences.
package io.flutter.plugins.sharedpreferences;

import android.content.Context;
import android.content.SharedPreferences;
import kotlin.coroutines.Continuation;

public class SharedPreferencesAsyncApiRegistrar {
    private final Context context;

    public SharedPreferencesAsyncApiRegistrar(Context context) {
        this.context = context;
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
    }

    public Object setEncodedStringList(String key, String value, Object options, Continuation continuation) {
        preferences().edit().putString(key, value).apply();
        return kotlin.Unit.INSTANCE;
    }

    /** The stored boolean, or null for a key never written. */
    public Object getBool(String key, Object options, Continuation continuation) {
        SharedPreferences preferences = preferences();
        return preferences.contains(key) ? preferences.getBoolean(key, false) : null;
    }
}
