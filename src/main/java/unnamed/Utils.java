package unnamed;

import kotlin.jvm.internal.Intrinsics;

public final class Utils {
    /** Refuses what this build has no support for, such as a field set holding fields. */
    public static void fail() {
        throw new UnsupportedOperationException();
    }

    public static void throwIllegalArgument(String message) {
        Intrinsics.throwIllegalArgument(message);
    }

    public static void throwIllegalState(String message) {
        Intrinsics.throwIllegalState(message);
    }
}
