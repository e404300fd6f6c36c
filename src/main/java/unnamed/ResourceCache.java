/*
 * A lazily created process-wide singleton. getInstance locks the class and getDrawable locks the
 * instance, and each drawable comes straight from the given Context by id.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * The one cache that resolves drawables by resource id.
 */
public final class ResourceCache {
    private static ResourceCache instance;
    public DrawableCacheEntry entry;

    public static synchronized ResourceCache getInstance() {
        if (instance == null) {
            instance = new ResourceCache();
        }
        return instance;
    }

    public synchronized Drawable getDrawable(Context context, int id) {
        return context.getDrawable(id);
    }
}
