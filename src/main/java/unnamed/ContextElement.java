package unnamed;

/** A context element under its key; on its own it is a context holding only itself. */
public abstract class ContextElement implements ExecContext {
    private final ContextKey key;

    public ContextElement(ContextKey key) {
        this.key = key;
    }

    @Override
    public ContextElement get(ContextKey key) {
        return this.key == key ? this : null;
    }
}
