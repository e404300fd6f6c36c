/*
 * Coroutine scoped under a parent. When run as a timer task, it cancels itself with a TimeoutError
 * that names the time waited.
 */
package unnamed;

import java.util.Objects;

public final class TimeoutCoroutine extends ScopedCoroutine implements Runnable {
    public final long timeMillis;

    public TimeoutCoroutine(long timeMillis, TimeoutParent parent) {
        super(Objects.requireNonNull(parent.context), parent);
        this.timeMillis = timeMillis;
    }

    @Override
    public final String nameString() {
        // For example, a 500 ms timeout reads as the base name followed by "(timeMillis=500)".
        StringBuilder sb = new StringBuilder(super.nameString());
        sb.append("(timeMillis=");
        sb.append(this.timeMillis);
        sb.append(')');
        return sb.toString();
    }

    @Override
    public final void run() {
        ExecContext execContext = this.context;
        CoroutineUtils.checkActive(execContext);
        // Without ContextKeys.ELEMENT in the context, the coroutine is cancelled with a message
        // such as "Timed out waiting for 500 ms". If the element is present, ErrorReporter.fail()
        // is called instead.
        if (execContext.get(ContextKeys.ELEMENT) == null) {
            cancelWithCause(new TimeoutError("Timed out waiting for " + this.timeMillis + " ms", this));
            return;
        }
        ErrorReporter.fail();
    }
}
