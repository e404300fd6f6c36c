/*
 * Base for Flutter event-channel handlers that run a test session off the main thread. onListen
 * attaches the sink to an EventBuffer and launches a ListenBlock on the IO dispatcher with the
 * listen arguments. Subclasses supply sessions through createSession and createFallbackSession.
 * sendError posts an error event followed by a second event. onCancel detaches the sink and stops
 * any active session in the same scope.
 */
package unnamed;

import android.content.Context;

import io.flutter.plugin.common.EventChannel.EventSink;
import io.flutter.plugin.common.EventChannel.StreamHandler;

import java.util.Map;

import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

public abstract class StreamHandlerBase implements StreamHandler {
    public final EventBuffer eventQueue;
    public final Context context;
    public final CoroutineScope scope;
    public Function0 activeSession;

    public StreamHandlerBase(Context context, CoroutineScope taskScope) {
        context.getClass();
        taskScope.getClass();
        this.context = context;
        this.scope = taskScope;
        this.eventQueue = new EventBuffer();
    }

    public abstract Function0 createSession(Map args);

    public abstract Function0 createFallbackSession(Map args);

    @Override
    public final void onListen(Object arguments, EventSink eventSink) {
        // The sink is set before the launch, so it is in place before the session can post events.
        this.eventQueue.sink = eventSink;
        // Null or non-map arguments become an empty map.
        Map map = arguments instanceof Map ? (Map) arguments : null;
        BuildersKt.launch(this.scope, Dispatchers.getIO(), CoroutineStart.DEFAULT, new ListenBlock(this, map == null ? MapsKt.emptyMap() : map, null, 2));
    }

    public final void sendError(String message) {
        // A null message is replaced by "test failed", so the listener always receives text.
        if (message == null) {
            message = "test failed";
        }
        SinkEvent event = new SinkEvent(4, message);
        EventBuffer eventBuffer = this.eventQueue;
        eventBuffer.post(event);
        // This is posted after the error event, in that order. It has kind 2 and carries the
        // buffer itself.
        eventBuffer.post(new SinkEvent(2, eventBuffer));
    }

    @Override
    public final void onCancel(Object arguments) {
        this.eventQueue.sink = null;
        Function0 session = this.activeSession;
        // The field is set to null before the launch, so a second cancel finds no session and
        // launches nothing.
        this.activeSession = null;
        if (session != null) {
            BuildersKt.launch(this.scope, Dispatchers.getIO(), CoroutineStart.DEFAULT, new CancelBlock(session, null, 0));
        }
    }
}
