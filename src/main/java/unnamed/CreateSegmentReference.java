/*
 * Two-argument function reference to SegmentFactory.createSegment, shared through INSTANCE; invoke
 * turns a boxed id and a previous segment into a new SemaphoreSegment.
 */
package unnamed;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.FunctionReferenceImpl;

public final class CreateSegmentReference extends FunctionReferenceImpl implements Function2 {
    public static final CreateSegmentReference INSTANCE = new CreateSegmentReference(2, SegmentFactory.class, "createSegment", "createSegment(JLkotlinx/coroutines/sync/SemaphoreSegment;)Lkotlinx/coroutines/sync/SemaphoreSegment;", 1);

    @Override
    public final Object invoke(Object p0, Object p1) {
        // p0 must be a Number and p1 a SemaphoreSegment or null; other types fail the casts.
        long id = ((Number) p0).longValue();
        SemaphoreSegment prev = (SemaphoreSegment) p1;
        // Reading a static field makes sure SegmentFactory is initialized.
        int initToken = SegmentFactory.initToken;
        // The third argument is fixed at 0 for each new segment.
        return new SemaphoreSegment(id, prev, 0);
    }

    public CreateSegmentReference(int arity, Class owner, String name, String signature, int flags) {
        super(arity, owner, name, signature, flags);
    }
}
