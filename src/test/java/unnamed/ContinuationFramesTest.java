/*
 * Drives continuation frame classes by hand. The completion records every result it is resumed
 * with, in order. The suspending block keeps the frame it is given and returns
 * COROUTINE_SUSPENDED, so a test can later resume that frame itself and watch the value reach the
 * completion. Other tests call invokeSuspend directly to check three things: a frame hands itself
 * back to its owning block, a frame stores its result and label, and SuspendInvoker refuses a
 * third call.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import org.junit.Test;

public class ContinuationFramesTest {
    private final List<Object> completed = new ArrayList<>();
    private final Continuation<Object> completion = new Continuation<Object>() {
        @Override
        public CoroutineContext getContext() {
            return EmptyCoroutineContext.INSTANCE;
        }

        @Override
        public void resumeWith(Object result) {
            completed.add(result);
        }
    };
    private Continuation<Object> held;
    /**
     * Returning the suspended marker tells the caller that the block will finish later through the
     * frame held here.
     */
    private final SuspendBlock suspending = (input, frame) -> {
        held = frame;
        return IntrinsicsKt.getCOROUTINE_SUSPENDED();
    };

    @Test
    public void framesResumeTheirFunctions() {
        ExecContext context = NonCancellableJob.INSTANCE;
        // With the suspending block, runWithContext returns the suspended marker and leaves a
        // CoroutineState frame in held. Resuming that frame with "out" delivers "out" as the first
        // completed result.
        assertSame(IntrinsicsKt.getCOROUTINE_SUSPENDED(), SuspendHelpers.runWithContext(context, context, suspending, "in", completion));
        assertTrue(held instanceof CoroutineState);
        held.resumeWith("out");

        IOException error = new IOException();
        // handleFailure suspends again and leaves an ErrorContinuation. Resuming it with false
        // delivers the original error to completion as a failed result, which exceptionOrNull_impl
        // reads back.
        CoroutineUtils.handleFailure(context, error, suspending, completion);
        assertTrue(held instanceof ErrorContinuation);
        held.resumeWith(false);
        assertEquals("out", completed.get(0));
        assertSame(error, ResultUtils.exceptionOrNull_impl(completed.get(1)));
        // A block that returns a value instead of the suspended marker lets handleFailure finish
        // at once with Unit.
        assertSame(Unit.INSTANCE, CoroutineUtils.handleFailure(context, error, (e, frame) -> true, completion));
    }

    @Test
    public void framesReenterTheirOwnersWithThemselves() {
        List<Object> frames = new ArrayList<>();
        ClearContinuation clear = new ClearContinuation((keys, options, frame) -> frames.add(frame), completion);
        // invokeSuspend passes the frame itself to the block and returns what the block returns,
        // here true from List.add. It also stores "cleared" as the result and leaves a negative
        // label.
        assertEquals(true, clear.invokeSuspend("cleared"));
        assertEquals("cleared", clear.result);
        assertTrue(clear.label < 0);
        ResumableContinuation resumable = new ResumableContinuation((input, frame) -> frames.add(frame), null);
        resumable.invokeSuspend("called");
        assertEquals("called", resumable.result);
        // Both frames must have handed themselves to their blocks, in call order.
        assertEquals(List.of(clear, resumable), frames);
    }

    @Test
    public void suspendInvokerRunsItsBlockOnce() {
        // The first call runs the block on the stored input, turning "go" into "go!". The second
        // call returns its argument unchanged, and the third throws.
        SuspendInvoker invoker = new SuspendInvoker((input, frame) -> input + "!", "go", null);
        assertEquals("go!", invoker.invokeSuspend(Unit.INSTANCE));
        assertEquals("resumed", invoker.invokeSuspend("resumed"));
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> invoker.invokeSuspend(Unit.INSTANCE));
        assertEquals("This coroutine had already completed", e.getMessage());
    }

    @Test
    public void segmentReferenceMakesSegments() {
        SemaphoreSegment first = new SemaphoreSegment(1, null, 0);
        // Creates segment 2 with first as its previous segment; a previous value that is not a
        // segment fails the cast.
        SemaphoreSegment next = (SemaphoreSegment) CreateSegmentReference.INSTANCE.invoke(2L, first);
        assertEquals(2, next.id);
        assertSame(first, next.prev);
        assertThrows(ClassCastException.class, () -> CreateSegmentReference.INSTANCE.invoke(2L, "first"));
    }
}
