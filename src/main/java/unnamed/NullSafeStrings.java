/*
 * Static helpers for three jobs: null-tolerant equality through Kotlin's areEqual, reading back
 * the last_config.json that saveLastConfig writes under the app's sing-box directory, and a
 * parallelism check delegated to kotlinx.coroutines.
 */
package unnamed;

import android.content.Context;
import java.io.File;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlinx.coroutines.internal.LimitedDispatcherKt;

public final class NullSafeStrings {
    private NullSafeStrings() {
    }

    public static boolean equal(Object a, Object b) {
        return Intrinsics.areEqual(a, b);
    }

    /** The last config that start saved, or null when there is none or it can't be read. */
    public static String readLastConfig(Context context) {
        File file = new File(new File(context.getApplicationContext().getFilesDir(), "sing-box"), "last_config.json");
        try {
            // A missing file, or a directory at that path, gives null without reading; any read
            // failure is caught into null too.
            return file.isFile() ? FilesKt.readText(file, Charsets.UTF_8) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Throws IllegalArgumentException unless parallelism is at least 1. */
    public static void checkParallelism(int parallelism) {
        LimitedDispatcherKt.checkParallelism(parallelism);
    }
}
