/*
 * Exposes the shared DefaultsHolder instance as a constant on every implementing type.
 */
package unnamed;

public interface Defaults {
    public static final DefaultsHolder DEFAULTS = DefaultsHolder.INSTANCE;
}
