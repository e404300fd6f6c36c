/*
 * Gives Java Kotlin's isBlank, which is true for empty or all-whitespace text.
 */
package unnamed;

import kotlin.text.StringsKt;

public final class StringBlankCheck {
    private StringBlankCheck() {
    }

    public static boolean isBlank(CharSequence text) {
        return StringsKt.isBlank(text);
    }
}
