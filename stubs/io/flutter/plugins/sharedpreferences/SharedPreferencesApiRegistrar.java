// Stand-in for the shared_preferences plugin's legacy API (the plugin is not served): the suspend
// function that SetDoubleContinuation re-enters.
package io.flutter.plugins.sharedpreferences;

import kotlin.coroutines.Continuation;

public class SharedPreferencesApiRegistrar {
    public Object setDouble(String key, double value, Continuation continuation) {
        return kotlin.Unit.INSTANCE;
    }
}
