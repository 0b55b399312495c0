package com.melsato.button

import io.flutter.plugin.common.EventChannel

/**
 * Holds the Flutter event sink. Events sent while it is null are dropped.
 */
object FlutterEventSink {
    var events: EventChannel.EventSink? = null

    fun sendEventToFlutter(data: String) {
        // Send an event to Flutter
        events?.success(data)
    }
}
