/*
 * Stand-in for the Flutter embedding (io.flutter.*), which no registry here serves: called members
 * only. Channels run over DartMessenger, which routes calls from the Dart side (the console or a
 * test, see com.example.flutterapp.console) to the handlers MainActivity sets, and hands what the
 * platform sends to Dart to the listener registered on it.
 */
package io.flutter.plugin.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The line between the platform and Dart: handlers by channel, and the Dart side's listener. */
public final class DartMessenger implements BinaryMessenger {
    /** What the Dart side hears: invokeMethod calls and stream events. */
    public interface DartListener {
        void onInvokeMethod(String channel, String method, Object arguments);

        void onEvent(String channel, boolean success, Object value, String errorCode, String errorMessage);
    }

    final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new ConcurrentHashMap<>();
    final Map<String, EventChannel.StreamHandler> streamHandlers = new ConcurrentHashMap<>();
    private volatile DartListener listener;

    @Override
    public DartMessenger messenger() {
        return this;
    }

    public void setDartListener(DartListener listener) {
        this.listener = listener;
    }

    void invoke(String channel, String method, Object arguments) {
        DartListener current = listener;
        if (current != null) current.onInvokeMethod(channel, method, arguments);
    }

    void event(String channel, boolean success, Object value, String errorCode, String errorMessage) {
        DartListener current = listener;
        if (current != null) current.onEvent(channel, success, value, errorCode, errorMessage);
    }

    /**
     * Dart calls [method] on [channel]; the reply goes to [result]. False when no handler is set.
     * An exception the handler throws is answered as an error with code "error" and its message.
     */
    public boolean callFromDart(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) return false;
        try {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        } catch (RuntimeException e) {
            result.error("error", e.getMessage(), null);
        }
        return true;
    }

    /** Dart starts listening to [channel]; false when no stream handler is set. */
    public boolean listen(final String channel, Object arguments) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) return false;
        handler.onListen(arguments, new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                event(channel, true, event, null, null);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                event(channel, false, null, errorCode, errorMessage);
            }

            @Override
            public void endOfStream() {
            }
        });
        return true;
    }

    public boolean cancel(String channel, Object arguments) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) return false;
        handler.onCancel(arguments);
        return true;
    }
}
