/*
 * Checks MainActivity's wiring from the Dart side. Launching must start ClosingService and set up
 * each method and event channel. Removing the task must clear the timer notifications. In-app
 * action broadcasts must reach the event channel, the enabler channels must switch widget
 * providers on and off, and a token sent on watch/sendData must reach a watch over an RFCOMM
 * socket. Every test launches the activity before it sends anything through dart.
 */
package com.melsato.button

import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * Each of these method channels is sent the method name unknown and must answer it with null.
     */
    private val methodChannels = listOf(
        "widget/firstSleepEnabler", "widget/firstBottleEnabler", "widget/firstPumpEnabler",
        "widget/firstBfEnabler", "widget/firstDiaperEnabler", "notification/Duration", "watch/sendData"
    )

    @Test
    fun launchStartsClosingServiceAndConfiguresEveryChannel() {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        // single() throws unless exactly one activity in the package answers the launcher intent.
        assertEquals(MainActivity::class.java.name, context.packageManager.queryIntentActivities(launcher, 0).single().activityInfo.name)
        launch()
        // nextStartedService removes the intent it returns, so this reads the first service that
        // the launch started.
        assertEquals(ComponentName(context, ClosingService::class.java), shadowOf(context).nextStartedService.component)
        for (channel in methodChannels) assertNull(dart.invokeMethod(channel, "unknown", emptyMap()))
        listen("com.melsato.eventChannel/notifications")
        listen("notification_event_channel")
    }

    @Test
    fun removingTheTaskClearsTheTimersAndStopsTheService() {
        launch()
        dart.invokeMethod("notification/Duration", "durationTimer", Timers.duration(counting = true))
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        assertEquals(1, notifications.allNotifications.size)

        // startCommand(0, 1) passes flags 0 and start id 1; this service instance is separate from
        // the one that launch started, but it cancels through the same NotificationManager.
        val service = Robolectric.buildService(ClosingService::class.java).create().startCommand(0, 1).get()
        service.onTaskRemoved(Intent())

        assertEquals(0, notifications.allNotifications.size)
        // isStoppedBySelf only turns true once the service has called stopSelf.
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun inAppActionBroadcastsReachDartAndAMissingExtraIsDropped() {
        launch()
        val events = listen("notification_event_channel")
        // Of these three broadcasts, only an action.SEND_ACTION that carries an action extra is
        // forwarded, so only PLAY-7 may arrive.
        context.sendBroadcast(Intent("action.SEND_ACTION").putExtra("action", "PLAY-7"))
        context.sendBroadcast(Intent("action.SEND_ACTION"))
        context.sendBroadcast(Intent("action.OTHER").putExtra("action", "PAUSE-7"))
        // Broadcast receivers run on the main looper, so nothing is delivered until it is idled.
        idle()
        assertEquals(listOf("PLAY-7"), events)

        // With the stream cancelled, PLAY-8 must not be added to the list.
        dart.cancel("notification_event_channel")
        context.sendBroadcast(Intent("action.SEND_ACTION").putExtra("action", "PLAY-8"))
        idle()
        assertEquals(listOf("PLAY-7"), events)
    }

    @Test
    fun widgetSwitchesEnableAndDisableTheirProvider() {
        launch()
        val providers = mapOf(
            "Sleep" to FirstSleepWidgetProvider::class.java, "Bottle" to FirstBottleWidgetProvider::class.java,
            "Pump" to FirstPumpWidgetProvider::class.java, "Bf" to FirstBfWidgetProvider::class.java,
            "Diaper" to FirstDiaperWidgetProvider::class.java
        )
        for ((name, provider) in providers) {
            val component = ComponentName(context, provider)
            // The method name is the verb, an asterisk and the widget key, such as
            // disable*firstSleep; the reply reports the state that was set.
            assertEquals("disabled", dart.invokeMethod("widget/first${name}Enabler", "disable*first$name", emptyMap()))
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, context.packageManager.getComponentEnabledSetting(component))
            assertEquals("enabled", dart.invokeMethod("widget/first${name}Enabler", "enable*first$name", emptyMap()))
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, context.packageManager.getComponentEnabledSetting(component))
        }
    }

    /**
     * The timeout stops the run if a socket read or thread join below never returns.
     */
    @Test(timeout = 30000)
    fun watchTokenIsSentOverBluetoothAndANewTokenReachesAWatchThatReconnects() {
        val activity = launch()
        dart.invokeMethod("watch/sendData", "token", mapOf("token" to "abc123"))
        val socket = watchConnects("abc123")

        // The watch answers and is gone: the read fails as on a dropped link, and a new token opens a new server.
        thread { shadowOf(socket).inputStreamFeeder.write("OK".toByteArray()) }.join()
        // Each join waits at most 10 s. Both threads must have ended before the next token is
        // sent, or the new server could not be told apart from the old one.
        activity.bluetoothComThread!!.join(10_000)
        activity.serverStartThread!!.join(10_000)
        dart.invokeMethod("watch/sendData", "token", mapOf("token" to "def456"))
        watchConnects("def456")
    }

    private fun watchConnects(token: String): BluetoothSocket {
        // poll blocks for up to 10 s until the app opens a server socket; !! ends the test if none
        // is opened.
        val (name, uuid, server) = HostShadows.ListeningBluetoothAdapter.servers.poll(10, TimeUnit.SECONDS)!!
        assertEquals("MELSATO", name)
        assertEquals(UUID.fromString("9fd2f1c2-e042-4a12-8656-e2471f4a602b"), uuid)
        val watch = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
        // deviceConnected stands in for the watch connecting and returns the socket that the app's
        // accept() receives.
        val socket = shadowOf(server as BluetoothServerSocket).deviceConnected(watch)

        // Sized to the exact message: "TOKEN: abc123" is 7 + 6 = 13 bytes.
        val sent = ByteArray("TOKEN: $token".length)
        val sink = shadowOf(socket).outputStreamSink
        var read = 0
        // A single read may return fewer bytes than were asked for, so the loop carries on until
        // all 13 bytes have arrived.
        while (read < sent.size) read += sink.read(sent, read, sent.size - read)
        assertEquals("TOKEN: $token", String(sent))
        return socket
    }
}
