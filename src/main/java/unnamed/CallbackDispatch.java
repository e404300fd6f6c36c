package unnamed;

/**
 * Callback of the kind chosen by kind, on behalf of owner.
 */
public final class CallbackDispatch {
    public final int kind;
    public final Object owner;

    public CallbackDispatch(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }
}
