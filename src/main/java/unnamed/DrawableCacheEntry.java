package unnamed;

/**
 * The drawable manager's entry in the resource cache.
 */
public final class DrawableCacheEntry {
}
