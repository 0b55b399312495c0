/*
 * Hosts the Flutter UI and connects it to native Android features over platform channels: enabling
 * or disabling home-screen widget providers, showing, listing and cancelling tagged timer
 * notifications, and serving one Bluetooth RFCOMM client. The engine comes from the audio service
 * plugin, and all channel handlers are registered in configureFlutterEngine. A "token" call on
 * watch/sendData starts an AcceptThread that waits for a client on MY_UUID. The accepted socket
 * goes to a ConnectedThread, which first sends the token and then posts everything it reads to a
 * main-looper Handler. Two boolean flags stop a second thread of either kind from starting while
 * one runs; each flag is cleared when its thread's run() ends.
 */
package com.melsato.button

import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.melsato.button.model.ProfileButton
import com.ryanheise.audioservice.AudioServicePlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID
import kotlinx.serialization.json.Json

class MainActivity : FlutterActivity() {
    private val tag: String = "MainActivity"
    /**
     * Message codes used as Message.what when the Bluetooth threads post to the handler:
     * MESSAGE_READ for received bytes, MESSAGE_WRITE for sent bytes, and MESSAGE_TOAST for a
     * failed send. Their values are set in the init block.
     */
    var MESSAGE_READ: Int
    var MESSAGE_WRITE: Int
    /**
     * Service UUID that the RFCOMM server registers and listens on; a client has to connect with
     * this same UUID to reach accept().
     */
    var MY_UUID: String
    var MESSAGE_TOAST: Int
    /**
     * Hold the most recently started threads; acceptConnection and manageMyConnectedSocket set
     * them.
     */
    var bluetoothComThread: Thread? = null
    var serverStartThread: Thread? = null
    /**
     * Each flag is checked and set before its thread starts and reset to false at the end of that
     * thread's run(). A new thread of the same kind can therefore start only after the previous
     * one has finished.
     */
    var btComThreadRunning = false
    var serverThreadRunning = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Starts ClosingService as a started service every time the activity is created.
        val serviceIntent = Intent(this, ClosingService::class.java)
        startService(serviceIntent)
    }

    /**
     * Constructor that initializes the constants.
     */
    init {
        // Runs during construction, so these values are in place before onCreate, any channel call
        // or any Bluetooth thread reads them.
        MY_UUID = "9fd2f1c2-e042-4a12-8656-e2471f4a602b"
        MESSAGE_READ = 0
        MESSAGE_WRITE = 1
        MESSAGE_TOAST = 2
    }

    override fun provideFlutterEngine(context: Context): FlutterEngine {
        // Returns the engine held by the audio service plugin instead of letting the activity
        // create its own, so the activity and the audio service share it.
        return AudioServicePlugin.getFlutterEngine(context)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        EventChannelHandler(context).startListening(flutterEngine, tag)

        // CHANNEL is initialised at construction, so it already has its value when this runs.
        EventChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL).setStreamHandler(
            object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                    // Publishes the sink in the shared FlutterEventSink holder while Dart listens
                    // and resets it to null on cancel.
                    FlutterEventSink.events = events
                }

                override fun onCancel(arguments: Any?) {
                    FlutterEventSink.events = null
                }
            }
        )

        // Each widget channel maps one enable*X and one disable*X method to a single widget
        // provider class and replies "enabled" or "disabled". Any other method name falls through
        // without a reply.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "widget/firstSleepEnabler")
            .setMethodCallHandler { call: MethodCall, result: MethodChannel.Result ->
                if (call.method == "enable*firstSleep") {
                    setEnabledBlocking(
                        context,
                        FirstSleepWidgetProvider::class.java, true
                    )
                    result.success("enabled")
                } else if (call.method == "disable*firstSleep") {
                    setEnabledBlocking(
                        context,
                        FirstSleepWidgetProvider::class.java, false
                    )
                    result.success("disabled")
                }
            }

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "widget/firstBottleEnabler")
            .setMethodCallHandler { call: MethodCall, result: MethodChannel.Result ->
                if (call.method == "enable*firstBottle") {
                    setEnabledBlocking(
                        context,
                        FirstBottleWidgetProvider::class.java, true
                    )
                    result.success("enabled")
                } else if (call.method == "disable*firstBottle") {
                    setEnabledBlocking(
                        context,
                        FirstBottleWidgetProvider::class.java, false
                    )
                    result.success("disabled")
                }
            }

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "widget/firstPumpEnabler")
            .setMethodCallHandler { call: MethodCall, result: MethodChannel.Result ->
                if (call.method == "enable*firstPump") {
                    setEnabledBlocking(
                        context,
                        FirstPumpWidgetProvider::class.java, true
                    )
                    result.success("enabled")
                } else if (call.method == "disable*firstPump") {
                    setEnabledBlocking(
                        context,
                        FirstPumpWidgetProvider::class.java, false
                    )
                    result.success("disabled")
                }
            }

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "widget/firstBfEnabler")
            .setMethodCallHandler { call: MethodCall, result: MethodChannel.Result ->
                if (call.method == "enable*firstBf") {
                    setEnabledBlocking(
                        context,
                        FirstBfWidgetProvider::class.java, true
                    )
                    result.success("enabled")
                } else if (call.method == "disable*firstBf") {
                    setEnabledBlocking(
                        context,
                        FirstBfWidgetProvider::class.java, false
                    )
                    result.success("disabled")
                }
            }

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "widget/firstDiaperEnabler")
            .setMethodCallHandler { call: MethodCall, result: MethodChannel.Result ->
                if (call.method == "enable*firstDiaper") {
                    setEnabledBlocking(
                        context,
                        FirstDiaperWidgetProvider::class.java, true
                    )
                    result.success("enabled")
                } else if (call.method == "disable*firstDiaper") {
                    setEnabledBlocking(
                        context,
                        FirstDiaperWidgetProvider::class.java, false
                    )
                    result.success("disabled")
                }
            }

        // Handles timer notifications. durationTimer and breastfeedTimer build a notification
        // through ActiveTimerWidget and reply with its id. deleteDurationTimer, getAllNotification
        // and deleteAllTimers cancel or list notifications.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "notification/Duration")
            .setMethodCallHandler { call, result ->
                if (call.method == "durationTimer") {
                    // Missing arguments fall back to defaults. Strings become empty, the image
                    // becomes an empty array, and flags become false, except counting, which
                    // defaults to true.
                    val button: String = call.argument<String>("button") ?: ""
                    val profileName = call.argument<String>("profileName") ?: ""
                    val counting = call.argument<Boolean>("counting") ?: true
                    val profileImageDefault =
                        call.argument<Boolean>("profileImageDefault") ?: false
                    val startTime = call.argument<String>("startTime") ?: ""
                    val profileImage = call.argument<ByteArray>("profileImage") ?: byteArrayOf()
                    val totalTimerStartTime = call.argument<String>("totalTimerStartTime") ?: ""
                    val is24Hour = call.argument<Boolean>("is24Hour") ?: false
                    val isEUDateFormat = call.argument<Boolean>("isEUDateFormat") ?: false
                    val freeTrial = call.argument<Boolean>("freeTrial") ?: false

                    // ignoreUnknownKeys lets the button JSON carry fields that ProfileButton does
                    // not declare. The string must still be a JSON object, so the empty-string
                    // fallback for a missing button argument makes decodeFromString throw.
                    val json = Json { ignoreUnknownKeys = true }
                    val profileButton = json.decodeFromString<ProfileButton>(button)
                    val activeTimerWidget = ActiveTimerWidget()

                    // Display notification
                    val notificationId = activeTimerWidget.showNotification(
                        context,
                        profileButton,
                        profileName,
                        counting,
                        startTime,
                        totalTimerStartTime,
                        profileImage,
                        profileImageDefault,
                        is24Hour,
                        isEUDateFormat,
                        freeTrial
                    )
                    // Replies with the id that showNotification returns. deleteDurationTimer
                    // accepts an id only as a digit string, such as "17".
                    result.success(notificationId)
                } else if (call.method == "deleteDurationTimer") {
                    val notificationId = call.argument<String>("notificationId") ?: ""
                    val notificationManager =
                        context.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                    // Cancels by tag and id together, so it removes only a notification posted
                    // with tag MELSATO_TIMER and that numeric id. A non-numeric or empty id
                    // cancels nothing, but the call still replies with an empty string.
                    notificationId.toIntOrNull()?.let { notificationManager.cancel("MELSATO_TIMER", it) }
                    result.success("")
                } else if (call.method == "getAllNotification") {
                    val notificationManager =
                        context.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                    // activeNotifications lists only notifications this app has posted that are
                    // still showing.
                    val activeNotifications = notificationManager.activeNotifications
                    val notificationIds: MutableList<String> = ArrayList()
                    for (notification in activeNotifications) {
                        println(notification)
                        // Only notifications tagged MELSATO_TIMER count. Their ids are returned as
                        // strings, so id 17 becomes "17", the same form that deleteDurationTimer
                        // parses.
                        if (notification.tag == "MELSATO_TIMER") {
                            notificationIds.add(notification.id.toString())
                        }
                    }
                    result.success(notificationIds.toList())
                } else if (call.method == "deleteAllTimers") {
                    val notificationManager =
                        context.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                    // cancelAll removes every notification this app has posted, including ones
                    // without the MELSATO_TIMER tag.
                    notificationManager.cancelAll()
                    result.success("")
                } else if (call.method == "breastfeedTimer") {
                    val button: String = call.argument<String>("button") ?: ""
                    val profileName = call.argument<String>("profileName") ?: ""
                    val counting = call.argument<Boolean>("counting") ?: true
                    val profileImageDefault =
                        call.argument<Boolean>("profileImageDefault") ?: false
                    val startTime = call.argument<String>("startTime") ?: ""
                    val profileImage = call.argument<ByteArray>("profileImage") ?: byteArrayOf()
                    val totalTimerStartTime = call.argument<String>("totalTimerStartTime") ?: ""
                    // Breastfeed timers add the side, the current side's start time and otherSec,
                    // all passed on as strings without any parsing here.
                    val currentSideStartTime = call.argument<String>("currentSideStartTime") ?: ""
                    val otherSec = call.argument<String>("otherSec") ?: ""
                    val side = call.argument<String>("side") ?: ""
                    val is24Hour = call.argument<Boolean>("is24Hour") ?: false
                    val isEUDateFormat = call.argument<Boolean>("isEUDateFormat") ?: false
                    val freeTrial = call.argument<Boolean>("freeTrial") ?: false

                    val json = Json { ignoreUnknownKeys = true }
                    val profileButton = json.decodeFromString<ProfileButton>(button)
                    val activeTimerWidget = ActiveTimerWidget()

                    // Display notification
                    val notificationId = activeTimerWidget.showNotificationBreastfeed(
                        context,
                        profileButton,
                        profileName,
                        counting,
                        startTime,
                        totalTimerStartTime,
                        profileImage,
                        profileImageDefault,
                        side,
                        currentSideStartTime,
                        otherSec,
                        is24Hour,
                        isEUDateFormat,
                        freeTrial
                    )
                    result.success(notificationId)
                }
            }

        // Only the "token" method is handled. A null token becomes an empty string, and the call
        // replies null as soon as the listener start has been requested, without waiting for a
        // client.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "watch/sendData").setMethodCallHandler { call: MethodCall, result: MethodChannel.Result ->
            if (call.method == "token") {
                val token = call.argument<String>("token")
                acceptConnection(token ?: "")
                result.success(null)
            }
        }
    }

    /**
     * Null when the device has no Bluetooth adapter. In that case AcceptThread gets no server
     * socket and its loop ends at once.
     */
    val bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()

    /**
     * Creates a BluetoothServerSocket through which to accept requests.
     */
    private inner class AcceptThread(private var token: String) : Thread() {
        // Created on first access, inside run() on the worker thread. It registers a service
        // record named MELSATO under MY_UUID, and it stays null when there is no adapter.
        private val mmServerSocket: BluetoothServerSocket? by lazy(LazyThreadSafetyMode.NONE) {
            bluetoothAdapter?.listenUsingRfcommWithServiceRecord("MELSATO", UUID.fromString(MY_UUID))
        }

        override fun run() {
            // Keep listening until exception occurs or a socket is
            // returned.
            var shouldLoop = true
            while (shouldLoop) {
                val socket: BluetoothSocket? = try {
                    // accept() blocks until a client connects. A null server socket breaks out of
                    // the loop immediately.
                    mmServerSocket?.accept() ?: break
                } catch (e: IOException) {
                    // Any IOException ends the loop, including the one accept() raises when
                    // cancel() closes the server socket.
                    Log.e("TEST", "Socket's accept() method failed", e)
                    shouldLoop = false
                    null
                }
                socket?.also {
                    // After the first client is accepted, the server socket is closed, so this
                    // thread never serves a second client.
                    manageMyConnectedSocket(it, this.token)
                    mmServerSocket?.close()
                    shouldLoop = false
                }
            }
            // Clearing the flag lets the next token call start a fresh listener.
            serverThreadRunning = false
        }

        // Closes the connect socket and causes the thread to finish.
        fun cancel() {
            try {
                mmServerSocket?.close()
            } catch (e: IOException) {
                Log.e("TEST", "Could not close the connect socket", e)
            }
        }
    }

    /**
     * Owns one connected socket. It sends the token once and then reads until the connection
     * fails.
     */
    private inner class ConnectedThread(
        private val mmSocket: BluetoothSocket,
        private val token: String
    ) : Thread() {

        /**
         * Both streams are taken at construction, which happens on the accepting thread before
         * start().
         */
        private val mmInStream: InputStream = mmSocket.inputStream
        private val mmOutStream: OutputStream = mmSocket.outputStream

        /**
         * A single 1024-byte buffer is reused for every read, so each read returns at most 1024
         * bytes.
         */
        private val mmBuffer: ByteArray = ByteArray(1024) // mmBuffer stores the data

        var tokenSent = false
        override fun run() {

            // The token is sent first as UTF-8 bytes of "TOKEN: " followed by the token. For
            // example, token abc sends the bytes of "TOKEN: abc".
            if (!tokenSent) {
                write("TOKEN: $token".toByteArray())
                tokenSent = true
            }
            var numBytes: Int // bytes returned from read()
            // Keep listening to the InputStream until an exception occurs.
            while (true) {
                // Read from the InputStream.
                numBytes = try {
                    // read blocks until data arrives and returns the number of bytes read. An
                    // IOException, such as on disconnect, closes the socket and leaves the loop.
                    mmInStream.read(mmBuffer)
                } catch (e: IOException) {
                    Log.d("TEST", "Input stream was disconnected", e)
                    cancel()
                    break
                }
                // Pass the obtained bytes to the main-thread handler.
                val readMsg = handler.obtainMessage(
                    MESSAGE_READ, numBytes, -1,
                    mmBuffer
                )
                Log.d("TEST", readMsg.data.toString())
                // The message carries what=MESSAGE_READ, arg1=the byte count and obj=the shared
                // mmBuffer. Only the first arg1 bytes belong to this read, and later reads reuse
                // the same array.
                readMsg.sendToTarget()
            }
            // Reached only after a read fails. Clearing the flag lets manageMyConnectedSocket
            // start a thread for a socket accepted later.
            btComThreadRunning = false
        }

        // Sends data to the remote device.
        fun write(bytes: ByteArray) {
            try {
                mmOutStream.write(bytes)
            } catch (e: IOException) {
                Log.e("TEST", "Error occurred when sending data", e)

                // Post a failure message to the main-thread handler.
                val writeErrorMsg =
                    handler.obtainMessage(MESSAGE_TOAST)
                // On failure, a MESSAGE_TOAST message with the text under key "toast" is posted
                // and no MESSAGE_WRITE follows.
                val bundle = Bundle()
                bundle.putString(
                    "toast",
                    "Couldn't send data to the other device"
                )
                writeErrorMsg.data = bundle
                handler.sendMessage(writeErrorMsg)
                return
            }

            // Post the sent bytes to the main-thread handler.
            val writtenMsg = handler.obtainMessage(
                MESSAGE_WRITE, -1, -1, bytes
            )
            // On success, MESSAGE_WRITE carries the sent array as obj, with arg1 and arg2 set to
            // -1 as unused values.
            writtenMsg.sendToTarget()
        }

        // Shuts down the connection.
        fun cancel() {
            try {
                // Closing the socket also makes a read blocked in run() throw, which ends that
                // loop.
                mmSocket.close()
            } catch (e: IOException) {
                Log.e("TEST", "Could not close the connect socket", e)
            }
        }
    }
    /**
     * Bound to the main looper, so messages posted from the Bluetooth threads are delivered on the
     * UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Name of the event channel whose sink is stored in FlutterEventSink.
     */
    private val CHANNEL = "com.melsato.eventChannel/notifications"
    private fun setEnabledBlocking(appContext: Context, componentClass: Class<*>, enabled: Boolean) {
        val componentName = ComponentName(appContext, componentClass)
        val pm = appContext.packageManager
        val state = if (enabled) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        else PackageManager.COMPONENT_ENABLED_STATE_DISABLED
        // setComponentEnabledSetting persists the enabled state of the component across restarts.
        // DONT_KILL_APP keeps the app process running while the state changes.
        pm.setComponentEnabledSetting(componentName, state, PackageManager.DONT_KILL_APP)
    }

    private fun acceptConnection(token: String) {
        // While a listener is running, further token calls do nothing, and their token is not
        // used.
        if (!serverThreadRunning) {
            serverThreadRunning = true
            serverStartThread = AcceptThread(token)
            serverStartThread?.start()
        }
    }

    /**
     * This will be invoked when a connection is accepted.
     */
    private fun manageMyConnectedSocket(socket: BluetoothSocket, token: String) {
        // While a ConnectedThread is running, a newly accepted socket is not handed to any thread.
        if (!btComThreadRunning) {
            btComThreadRunning = true
            bluetoothComThread = ConnectedThread(socket, token)
            bluetoothComThread?.start()
        }
    }

}
