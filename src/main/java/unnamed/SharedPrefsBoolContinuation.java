/*
 * Continuation frame for the registrar's getBool. When resumed, it keeps the result in value and
 * sets the high bit of state to mark the resume. It then calls getBool on the same registrar with
 * null arguments and this frame, so that call continues from the state saved in the frame rather
 * than from its arguments.
 */
package unnamed;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import io.flutter.plugins.sharedpreferences.SharedPreferencesAsyncApiRegistrar;

import kotlin.coroutines.Continuation;

public final class SharedPrefsBoolContinuation extends ContinuationImpl {
    public final SharedPreferencesAsyncApiRegistrar registrar;
    public Object value;
    public int state;

    public SharedPrefsBoolContinuation(SharedPreferencesAsyncApiRegistrar sharedPreferencesAsyncApiRegistrar, Continuation continuation) {
        super(continuation);
        this.registrar = sharedPreferencesAsyncApiRegistrar;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.value = obj;
        // high bit marks this frame as resumed
        this.state |= Integer.MIN_VALUE;
        return this.registrar.getBool(null, null, this);
    }
}
