// Stand-in for Flutter's EventChannel (the engine is not served). The Dart side sends the calls
// "listen" and "cancel"; events go back as ["success", event], ["error", code, message, details]
// or ["end"].
package io.flutter.plugin.common;

import java.util.Arrays;

public class EventChannel {
    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void endOfStream();
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(final StreamHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
            MethodCall call = (MethodCall) message;
            if (call.method.equals("listen")) {
                // Unlike Flutter, a repeat listen doesn't cancel the prior stream, and sends
                // continue after endOfStream.
                handler.onListen(call.arguments, new EventSink() {
                    @Override
                    public void success(Object event) {
                        messenger.send(name, Arrays.asList("success", event), null);
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        messenger.send(name, Arrays.asList("error", errorCode, errorMessage, errorDetails), null);
                    }

                    @Override
                    public void endOfStream() {
                        messenger.send(name, Arrays.asList("end"), null);
                    }
                });
            } else {
                // Every other method cancels, even with no stream; Flutter replies with an error
                // then.
                handler.onCancel(call.arguments);
            }
            reply.reply(Arrays.asList("success", null));
        });
    }
}
