package unnamed;

public final class DispatcherLimits {
    /** The most IO tasks that run at once: 64, or the processor count if that is more. */
    public static final int MAX_PARALLELISM = Math.max(64, Runtime.getRuntime().availableProcessors());

    private DispatcherLimits() {
    }
}
