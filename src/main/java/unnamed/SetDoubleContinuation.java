/*
 * Resume state for the suspending setDouble call on SharedPreferencesApiRegistrar; invokeSuspend
 * stores the result and re-enters setDouble with this object.
 */
package unnamed;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import io.flutter.plugins.sharedpreferences.SharedPreferencesApiRegistrar;

import kotlin.coroutines.Continuation;

public final class SetDoubleContinuation extends ContinuationImpl {
    public int label;
    public Object result;
    public final SharedPreferencesApiRegistrar registrar;

    public SetDoubleContinuation(SharedPreferencesApiRegistrar registrar, Continuation continuation) {
        super(continuation);
        this.registrar = registrar;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        // The sign bit of label, set just above, marks this call as a resume.
        return this.registrar.setDouble(null, 0.0d, this);
    }
}
