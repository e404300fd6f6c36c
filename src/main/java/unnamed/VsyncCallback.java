/*
 * Pairs a DisplayRateManager with a long cookie, both fixed at construction.
 */
package unnamed;

/**
 * The manager's frame callback with its cookie.
 */
public final class VsyncCallback {
    public final DisplayRateManager owner;
    public final long cookie;

    public VsyncCallback(DisplayRateManager owner, long cookie) {
        this.owner = owner;
        this.cookie = cookie;
    }
}
