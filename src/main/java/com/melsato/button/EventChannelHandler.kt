/*
 * Bridges native button events to Flutter over the notification_event_channel event channel. When
 * the Dart side starts listening, a BroadcastReceiverHandler is registered for action.SEND_ACTION
 * broadcasts, and each non-null detail it reports is pushed into the event sink. When the Dart
 * side cancels, the same receiver is unregistered, so onCancel relies on an earlier onListen.
 * onNotificationButtonClick takes a separate path through FlutterEventSink rather than this
 * channel.
 */
package com.melsato.button

import android.content.Context
import android.content.IntentFilter
import android.os.Build
import android.util.Log
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel

class EventChannelHandler(private val context: Context) {
    companion object {
        private const val CHANNEL_NAME = "notification_event_channel"
    }

    fun startListening(flutterEngine: FlutterEngine, tag: String) {
         EventChannel(flutterEngine.dartExecutor,
             CHANNEL_NAME).setStreamHandler(object : EventChannel.StreamHandler {
             // One receiver per stream handler, shared by onListen and onCancel, so cancel
             // unregisters exactly the instance that listen registered.
             private val receiver = BroadcastReceiverHandler()

             override fun onListen(
                 arguments: Any?,
                 eventSink: EventChannel.EventSink
             ) {
                 Log.i(tag, "Listening to EventChannel")
                 receiver.setListener(object : BroadcastReceiverHandlerListener() {
                     override fun onButtonAction(detail: String?) {
                         // A null detail is logged and dropped, so the Dart stream never receives
                         // a null event from this listener.
                         if (detail != null) {
                             Log.i(tag, "Button action received: $detail")
                             eventSink.success(detail)
                         } else {
                             Log.e(tag, "Button action detail is null")
                         }
                     }
                 })

                 // Only broadcasts with this action reach the sink. From Android 13 (TIRAMISU) the
                 // receiver is not exported; before it, senders need the app's signature permission.
                 // Either way, broadcasts from other apps are not delivered.
                 val intentFilter = IntentFilter("action.SEND_ACTION")
                 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                     context.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED)
                 } else {
                     context.registerReceiver(receiver, intentFilter, "${context.packageName}.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null)
                 }
             }

             override fun onCancel(arguments: Any?) {
                 Log.i(tag, "EventChannel canceled")
                 context.unregisterReceiver(receiver)
             }
         }
         )
        }
    fun onNotificationButtonClick(tag:String, extra: String) {
        Log.i(tag, "Notification button clicked")
        // The action goes to Flutter directly through FlutterEventSink.
        FlutterEventSink.sendEventToFlutter(extra)
    }

}
