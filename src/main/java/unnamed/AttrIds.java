/*
 * Holds three fixed arrays of integer attribute identifiers, grouped as icon, layout and style
 * sets, for other code to index into.
 */
package unnamed;

public abstract class AttrIds {
    public static final int[] iconAttrs = {2130903204, 2130903205, 2130903207};
    public static final int[] layoutAttrs = {2130903198, 2130903199, 2130903200, 2130903201, 2130903202, 2130903203, 2130903204, 2130903205};
    public static final int[] styleAttrs = {16844082, 16844083, 16844095, 16844143, 16844144, 2130903196, 2130903206, 2130903207, 2130903208, 2130903405};
}
