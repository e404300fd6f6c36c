/*
 * Adds the constant NONE, set to zero, to AbstractBase.
 */
package unnamed;

public abstract class ConstantsBase extends AbstractBase {
    public static final int NONE;

    static {
        NONE = 0;
    }
}
