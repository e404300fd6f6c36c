package unnamed;

import android.content.Context;

import java.util.Map;

/**
 * Base for event-channel handlers. Listening starts work on a worker. Cancelling detaches the sink
 * and closes any active session off the calling thread.
 */
public abstract class StreamHandlerBase implements StreamHandler {
    public final EventBuffer eventQueue;
    public final Context context;
    public final TaskScope scope;
    public Session activeSession;

    public StreamHandlerBase(Context context, TaskScope taskScope) {
        context.getClass();
        taskScope.getClass();
        this.context = context;
        this.scope = taskScope;
        this.eventQueue = new EventBuffer();
    }

    public abstract Session createSession(Map args);

    public abstract Session createFallbackSession(Map args);

    @Override
    public final void onListen(Object obj, EventSink eventSink) {
        this.eventQueue.sink = eventSink;
        // Arguments that are not a Map become an empty map, so subclasses never receive null.
        Map map = obj instanceof Map ? (Map) obj : null;
        DefaultDispatcher defaultDispatcher = DispatcherRegistry.DEFAULT;
        CoroutineUtils.launch(this.scope, LaunchContexts.WORKER, new ListenBlock(this, map == null ? EmptyMaps.EMPTY : map, null, 2), 2);
    }

    /**
     * Posts an error event followed by a kind 2 event that carries the buffer. A null message
     * becomes "test failed".
     */
    public final void sendError(String str) {
        if (str == null) {
            str = "test failed";
        }
        SinkEvent event = new SinkEvent(4, str);
        EventBuffer eventBuffer = this.eventQueue;
        eventBuffer.post(event);
        eventBuffer.post(new SinkEvent(2, eventBuffer));
    }

    @Override
    public final void onCancel() {
        // The sink is cleared first so nothing is delivered after cancel. The session is nulled
        // before the async close, so a repeated cancel cannot close it twice.
        this.eventQueue.sink = null;
        Session session = this.activeSession;
        this.activeSession = null;
        if (session != null) {
            DefaultDispatcher defaultDispatcher = DispatcherRegistry.DEFAULT;
            CoroutineUtils.launch(this.scope, LaunchContexts.WORKER, new CancelBlock(session, null, 0), 2);
        }
    }
}
