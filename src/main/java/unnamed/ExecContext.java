package unnamed;

/** A coroutine context: its elements looked up by key. */
public interface ExecContext {
    /** The element under key, or null when this context has none. */
    ContextElement get(ContextKey key);
}
