package unnamed;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

/** A suspending block of one input: invoke(input, continuation). */
public interface SuspendBlock extends Function2<Object, Continuation<Object>, Object> {
}
