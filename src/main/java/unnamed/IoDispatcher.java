/*
 * Dispatcher named "Dispatchers.IO" that sends every task to the default dispatcher's shared
 * scheduler, whatever the context.
 */
package unnamed;

public final class IoDispatcher extends DispatcherBase {
    public static final IoDispatcher INSTANCE = new IoDispatcher();

    @Override
    public final void dispatch(ExecContext execContext, Runnable runnable) {
        DefaultDispatcher.INSTANCE.scheduler.dispatch(runnable, true);
    }

    @Override
    public final DispatcherBase limitedParallelism(int parallelism) {
        // Invalid values are rejected first. A value at or above DispatcherLimits.MAX_PARALLELISM
        // returns this dispatcher unchanged; only smaller values get a limited view from the base
        // class.
        NullSafeStrings.checkParallelism(parallelism);
        if (parallelism >= DispatcherLimits.MAX_PARALLELISM) {
            return this;
        }
        return super.limitedParallelism(parallelism);
    }

    @Override
    public final String toString() {
        return "Dispatchers.IO";
    }
}
