// Stand-in for the shared_preferences plugin's async API (the plugin is not served): the suspend
// functions that its continuation frames re-enter.
package io.flutter.plugins.sharedpreferences;

import kotlin.coroutines.Continuation;

public class SharedPreferencesAsyncApiRegistrar {
    public Object setEncodedStringList(String key, String value, Object options, Continuation continuation) {
        return kotlin.Unit.INSTANCE;
    }

    public Object getBool(String key, Object options, Continuation continuation) {
        return null;
    }
}
