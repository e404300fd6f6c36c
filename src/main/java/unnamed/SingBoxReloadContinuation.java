/*
 * Continuation frame for the plugin's reload. Resuming stores the incoming result and sets the
 * high bit of state to mark the resume. It then calls reload again on the same plugin with a null
 * argument and this frame, so reload continues from the state kept here.
 */
package unnamed;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import com.lantatra.sing_box.SingBoxPlugin;

import kotlin.coroutines.Continuation;

public final class SingBoxReloadContinuation extends ContinuationImpl {
    public final SingBoxPlugin plugin;
    public Object result;
    public String configPath;
    public int state;

    public SingBoxReloadContinuation(SingBoxPlugin singBoxPlugin, Continuation continuation) {
        super(continuation);
        this.plugin = singBoxPlugin;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // high bit marks this frame as resumed
        this.state |= Integer.MIN_VALUE;
        return this.plugin.reload(null, this);
    }
}
