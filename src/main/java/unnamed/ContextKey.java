package unnamed;

/** The key of one kind of context element; keys compare by identity. */
public final class ContextKey {
}
