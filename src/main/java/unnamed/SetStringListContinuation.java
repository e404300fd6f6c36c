/*
 * A continuation frame for the registrar's setEncodedStringList suspend call. On resume it stores
 * the delivered value, flags resultState and re-enters setEncodedStringList with this frame.
 */
package unnamed;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import io.flutter.plugins.sharedpreferences.SharedPreferencesAsyncApiRegistrar;

import kotlin.coroutines.Continuation;

public final class SetStringListContinuation extends ContinuationImpl {

    public final SharedPreferencesAsyncApiRegistrar registrar;

    /**
     * Holds the value delivered on resume, for the re-entered call to read from this frame.
     */
    public Object result;
    public int resultState;

    public SetStringListContinuation(SharedPreferencesAsyncApiRegistrar registrar, Continuation completion) {
        super(completion);
        this.registrar = registrar;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Setting the sign bit marks the next setEncodedStringList call as a resumption of this
        // frame.
        resultState |= Integer.MIN_VALUE;
        // The three data arguments are null; this frame is passed as the continuation.
        return registrar.setEncodedStringList(null, null, null,this);
    }
}
