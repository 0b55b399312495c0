// Stand-in for Flutter's BinaryMessenger (not served by the registries reached here): the channels
// set their handlers on it by name, and the Dart side (the start, the tests) calls and listens.
package io.flutter.plugin.common;

import java.util.Map;

public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void setStreamHandler(String channel, EventChannel.StreamHandler handler);

    /** The Dart side calls a method on a channel; returns what the handler gave its Result. */
    Object invokeMethod(String channel, String method, Map<String, Object> arguments);

    /** The Dart side listens to an event channel; the sink receives what Android sends. */
    void listen(String channel, EventChannel.EventSink sink);

    void cancel(String channel);
}
