package unnamed;

public final class ContextKeys {
    /** The key of the timer element that reports timeouts its own way. */
    public static final ContextKey ELEMENT = new ContextKey();

    private ContextKeys() {
    }
}
