/*
 * Final IntValue subclass whose constructor passes its int value straight to IntValue.
 */
package unnamed;

public final class IntBox extends IntValue {
    public IntBox(int value){super(value);}
}
