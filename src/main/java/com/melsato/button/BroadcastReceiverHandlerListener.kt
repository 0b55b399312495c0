/*
 * Callback type that receives action strings forwarded by BroadcastReceiverHandler.
 */
package com.melsato.button

abstract class BroadcastReceiverHandlerListener {
    abstract fun onButtonAction(detail: String?)
}
