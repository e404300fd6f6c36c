/*
 * Coroutine job that hands any uncaught failure to the exception handling of its own context, and
 * returns true to report the failure as handled.
 */
package unnamed;

public class ContinuationJob extends CoroutineBase {
    public ContinuationJob(ExecContext execContext, boolean active) {
        super(execContext, active);
    }

    @Override
    public final boolean handleJobException(Throwable error) {
        ExceptionUtils.handleCoroutineException(this.context, error);
        return true;
    }
}
