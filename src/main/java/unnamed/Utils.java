/*
 * Holds a kind number fixed at construction, plus static helpers that never return. fail throws
 * UnsupportedOperationException. The others pass their message to Kotlin's Intrinsics, which
 * throws IllegalArgumentException or IllegalStateException.
 */
package unnamed;

import kotlin.jvm.internal.Intrinsics;

/**
 * Provider of the kind chosen by kind (6 the RSA OAEP key cipher, 7 the AES-GCM storage cipher),
 * and shared static helpers.
 */
public final class Utils {
    public final int kind;

    public Utils(int kind) {
        this.kind = kind;
    }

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
