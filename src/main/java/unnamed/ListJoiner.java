package unnamed;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

/** The stdlib's joinToString with its defaults as a mask. */
public final class ListJoiner {
    private ListJoiner() {
    }

    public static String join(Iterable<?> values, CharSequence separator, CharSequence prefix, CharSequence postfix,
            Function1<Object, CharSequence> transform, int mask) {
        return CollectionsKt.joinToString$default(values, separator, prefix, postfix, 0, null, transform, mask, null);
    }
}
