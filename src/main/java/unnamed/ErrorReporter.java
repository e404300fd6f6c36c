package unnamed;

import android.util.Log;

/** Kotlin's error(): throws IllegalStateException with the message. */
public final class ErrorReporter {
    private ErrorReporter() {
    }

    public static Void report(String message) {
        throw new IllegalStateException(message);
    }

    /** Logs the error and returns. */
    public static void reportError(String message) {
        Log.e("ErrorReporter", message);
    }

    public static void fail() {
        throw new IllegalStateException();
    }
}
