/*
 * Receives broadcasts with the action "action.SEND_ACTION" and passes their "action" string extra
 * to the listener set by setListener; other actions are ignored.
 */
package com.melsato.button

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class BroadcastReceiverHandler : BroadcastReceiver() {
    /**
     * setListener must be called before a matching broadcast arrives; otherwise this throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var callback: BroadcastReceiverHandlerListener
    fun setListener(callback: BroadcastReceiverHandlerListener) {
        this.callback = callback
    }
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent != null) {
            if (intent.action == "action.SEND_ACTION") {
                val action = intent.getStringExtra("action")
                Log.i("BroadcastReceiverHandler", "Received action: $action")
                callback.onButtonAction(action)
            }
        } else {
            Log.e("BroadcastReceiverHandler", "Intent is null")
        }
    }
}
