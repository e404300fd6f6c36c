// Stand-in for androidx.core's HandlerExecutor (not served): an Executor posting to its handler.
package androidx.core.os;

import android.os.Handler;
import java.util.concurrent.Executor;

public class HandlerExecutor implements Executor {
    private final Handler handler;

    public HandlerExecutor(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void execute(Runnable command) {
        // A false return from post is ignored; androidx throws RejectedExecutionException.
        handler.post(command);
    }
}
