// Stand-in for the Flutter engine's DartExecutor (not served by the registries reached here): the
// BinaryMessenger that keeps each channel's handler by name and plays the Dart side's calls to them.
// No codec, no Dart, no threads.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.HashMap;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        methodHandlers.put(channel, handler);
    }

    @Override
    public void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        streamHandlers.put(channel, handler);
    }

    @Override
    public Object invokeMethod(String channel, String method, Map<String, Object> arguments) {
        Object[] reply = new Object[1];
        methodHandlers.get(channel).onMethodCall(new MethodCall(method, arguments), result -> reply[0] = result);
        return reply[0];
    }

    @Override
    public void listen(String channel, EventChannel.EventSink sink) {
        streamHandlers.get(channel).onListen(null, sink);
    }

    @Override
    public void cancel(String channel) {
        streamHandlers.get(channel).onCancel(null);
    }
}
