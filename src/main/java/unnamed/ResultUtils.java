/*
 * Bridges Result to Java: failure and createFailure both wrap through ResultKt.createFailure, and
 * constructor_impl returns its value as is. For example, exceptionOrNull_impl(createFailure(e))
 * returns e, while exceptionOrNull_impl("ok") returns null.
 */
package unnamed;

import kotlin.Result;
import kotlin.ResultKt;

/**
 * kotlin.Result as Java sees it: a failure is the stdlib's own failure box, any other value a
 * success. The stdlib's constructor-impl and exceptionOrNull-impl can't be called from Java.
 */
public final class ResultUtils {
    private ResultUtils() {
    }

    public static Object failure(Throwable exception) {
        return ResultKt.createFailure(exception);
    }

    public static Object createFailure(Throwable exception) {
        return ResultKt.createFailure(exception);
    }

    public static Object constructor_impl(Object value) {
        return value;
    }

    public static Throwable exceptionOrNull_impl(Object result) {
        return result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
    }
}
