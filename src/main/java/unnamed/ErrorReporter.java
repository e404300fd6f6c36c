package unnamed;

import android.util.Log;

public abstract class ErrorReporter {
    /**
     * Throws IllegalStateException(message), as Kotlin's error() does.
     */
    public static void report(String message) {
        throw new IllegalStateException(message);
    }

    /**
     * Logs the error and returns.
     */
    public static void reportError(String message) {
        Log.e("ErrorReporter", message);
    }
}
