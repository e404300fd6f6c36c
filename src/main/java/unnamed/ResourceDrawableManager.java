/*
 * Lazily created singleton that wraps the shared ResourceCache and forwards drawable lookups to
 * it; getDrawable relies on the manager that initialize sets.
 */
package unnamed;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

public final class ResourceDrawableManager {
    public ResourceCache manager;
    public static ResourceDrawableManager instance;
    public static final PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public static synchronized void initialize() {
        if (instance == null) {
            ResourceDrawableManager created = new ResourceDrawableManager();
            instance = created;
            created.manager = ResourceCache.getInstance();
            ResourceCache cache = instance.manager;
            // The fresh DrawableCacheEntry is installed under the cache's own lock, and only once,
            // when instance is first created.
            synchronized (cache) {
                cache.entry = new DrawableCacheEntry();
            }
        }
    }

    public final synchronized Drawable getDrawable(Context context, int resId) {
        return manager.getDrawable(context, resId);
    }
}
