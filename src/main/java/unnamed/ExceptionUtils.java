/*
 * Reports a coroutine failure on the calling thread itself, through that thread's own uncaught
 * exception handler.
 */
package unnamed;

public final class ExceptionUtils {
    private ExceptionUtils() {
    }

    /** Hands a coroutine's unhandled failure to the current thread's uncaught exception handler. */
    public static void handleCoroutineException(ExecContext context, Throwable error) {
        Thread thread = Thread.currentThread();
        thread.getUncaughtExceptionHandler().uncaughtException(thread, error);
    }
}
