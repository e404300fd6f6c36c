/*
 * Runs a SuspendBlock as a resumable step. A first entry starts the block, and a resumed entry
 * takes the block's result from the frame.
 */
package unnamed;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

public final class SuspendHelpers {
    private SuspendHelpers() {
    }

    /**
     * Runs block with input in context, which must be active to start. Its result is returned only
     * while the caller's context is still active when the block completes. CoroutineState is its
     * frame.
     */
    public static Object runWithContext(ExecContext caller, ExecContext context, SuspendBlock block, Object input, Continuation continuation) {
        CoroutineState frame;
        // A set sign bit in label marks a frame handed back on resume. Subtracting MIN_VALUE
        // clears it, so MIN_VALUE + 1 becomes 1, and the frame is reused.
        if (continuation instanceof CoroutineState && (((CoroutineState) continuation).label & Integer.MIN_VALUE) != 0) {
            frame = (CoroutineState) continuation;
            frame.label -= Integer.MIN_VALUE;
        } else {
            frame = new CoroutineState(continuation);
        }
        if (frame.label == 0) {
            CoroutineUtils.checkActive(context);
            frame.callerContext = caller;
            // label becomes 1 before the block runs, so a resume takes the second branch.
            frame.label = 1;
            frame.result = block.invoke(input, frame);
            if (frame.result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) return frame.result;
        } else {
            // A failed Result rethrows here, and a success value becomes the result.
            ResultKt.throwOnFailure(frame.input);
            frame.result = frame.input;
        }
        CoroutineUtils.checkActive(frame.callerContext);
        return frame.result;
    }
}
