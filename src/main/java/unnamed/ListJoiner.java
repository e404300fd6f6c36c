/*
 * Joins values through Kotlin's joinToString, turning a null prefix or postfix into an empty
 * string.
 */
package unnamed;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

/** The stdlib's joinToString; null stands for a default, as the mask tells. */
public final class ListJoiner {
    private ListJoiner() {
    }

    public static String join(Iterable<?> values, CharSequence separator, CharSequence prefix, CharSequence postfix,
            Function1<Object, CharSequence> transform, int mask) {
        // A limit of -1 means no limit, so "..." never appears; for example, [1, 2] joined with ",
        // " gives "1, 2".
        return CollectionsKt.joinToString(values, separator, prefix == null ? "" : prefix, postfix == null ? "" : postfix,
                -1, "...", transform);
    }
}
