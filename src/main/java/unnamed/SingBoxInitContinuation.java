/*
 * Resume state for the suspending SingBoxPlugin.initialize call; invokeSuspend records the result,
 * sets the sign bit of label as a resume marker, and re-enters initialize with this object.
 */
package unnamed;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import com.lantatra.sing_box.SingBoxPlugin;

import kotlin.Pair;
import kotlin.coroutines.Continuation;

public final class SingBoxInitContinuation extends ContinuationImpl {
    /**
     * items, tempItems and tag are neither read nor written in this class.
     */
    public Pair[] items;
    public int label;
    public final SingBoxPlugin plugin;
    public Pair[] tempItems;
    public String tag;
    public Object result;

    public SingBoxInitContinuation(SingBoxPlugin singBoxPlugin, Continuation continuation) {
        super(continuation);
        this.plugin = singBoxPlugin;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.plugin.initialize(null, this);
    }
}
