/*
 * Forwards each broadcast's action string to EventChannelHandler.onNotificationButtonClick under
 * the tag "MainActivity". Broadcasts without a context are ignored, and broadcasts without an
 * action are only logged.
 */
package com.melsato.button

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class MyBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null) {
            return
        }
        // A new EventChannelHandler is built for each broadcast.
        val eventChannelHandler = EventChannelHandler(context)

        if (intent != null && intent.action != null) {
            Log.i("MyBroadcastReceiver", "Received action: ${intent.action}")
            eventChannelHandler.onNotificationButtonClick("MainActivity", intent.action.toString())
        } else {
            Log.e("MyBroadcastReceiver", "Intent action is null")
        }
    }
}
