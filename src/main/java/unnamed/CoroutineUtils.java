package unnamed;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

public final class CoroutineUtils {
    private CoroutineUtils() {
    }

    /** Throws the job's cancellation when the context's job is no longer active. */
    public static void checkActive(ExecContext context) {
        Job job = (Job) context.get(Keys.JOB);
        if (job != null && !job.isActive()) throw job.getCancellationException();
    }

    /**
     * Hands error to handler while context is active. The failure is handled when the handler
     * returns true; otherwise error is thrown on. ErrorContinuation is its frame.
     */
    public static Object handleFailure(ExecContext context, Throwable error, SuspendBlock handler, Continuation continuation) {
        ErrorContinuation frame;
        if (continuation instanceof ErrorContinuation && (((ErrorContinuation) continuation).state & Integer.MIN_VALUE) != 0) {
            frame = (ErrorContinuation) continuation;
            frame.state -= Integer.MIN_VALUE;
        } else {
            frame = new ErrorContinuation(continuation);
        }
        Object handled;
        if (frame.state == 0) {
            checkActive(context);
            frame.error = error;
            frame.state = 1;
            handled = handler.invoke(error, frame);
            if (handled == IntrinsicsKt.getCOROUTINE_SUSPENDED()) return handled;
        } else {
            ResultKt.throwOnFailure(frame.value);
            handled = frame.value;
        }
        if (!Boolean.TRUE.equals(handled)) ResultKt.throwOnFailure(ResultKt.createFailure(frame.error));
        return Unit.INSTANCE;
    }
}
