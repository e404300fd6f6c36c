package unnamed;

import kotlin.jvm.internal.TypeIntrinsics;

public final class Conversions {
    private Conversions() {
    }

    /** Throws ClassCastException unless function is a function of arity parameters. */
    public static void checkArity(int arity, Object function) {
        TypeIntrinsics.beforeCheckcastToFunctionOfArity(function, arity);
    }
}
