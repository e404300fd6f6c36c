/*
 * A single-method callback that receives layout information untyped.
 */
package unnamed;

public interface LayoutListener {
    void accept(Object layoutInfo);
}
