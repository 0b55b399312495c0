/*
 * Checks the timer notifications that the Dart side drives through notification/Duration. Timers
 * builds the argument maps. Each test posts one or more timers, inflates the posted notification's
 * views and checks their texts and chronometer bases. It also checks the actions that taps send
 * back on com.melsato.eventChannel/notifications. The @Before step launches the app and starts
 * collecting those events, so dartEvents holds every action in the order the taps sent it.
 * Chronometer bases are compared with a 2 s tolerance, because the start times are written at
 * whole-second resolution from the wall clock.
 */
package com.melsato.button

import android.app.Notification
import android.app.NotificationManager
import android.graphics.Bitmap
import android.os.SystemClock
import android.view.View
import android.widget.Chronometer
import android.widget.FrameLayout
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The arguments that the Dart side sends on notification/Duration. */
object Timers {
    /**
     * An 8×6 PNG, sent as the profile image bytes.
     */
    private val image = ByteArrayOutputStream().also {
        Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /**
     * The format drops milliseconds, so the stored time can be up to a second earlier than now
     * minus millis.
     */
    fun ago(millis: Long): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(System.currentTimeMillis() - millis))

    /**
     * btn_id becomes the notification id that durationTimer returns. The default btn_last of
     * 2025-03-07 14:05:00 shows as 03/07 and 02:05 PM in the US 12-hour form. By default the timer
     * started 60 s ago.
     */
    fun duration(
        counting: Boolean, name: String = "Bottle", id: String = "7", last: String = "2025-03-07 14:05:00",
        started: String = ago(60_000), is24Hour: Boolean = false, eu: Boolean = false
    ): Map<String, Any> = mapOf(
        "button" to """{"btn_id":"$id","btn_pid":"12","btn_tag":"feed","btn_name":"$name","btn_image":"","btn_last":"$last"}""",
        "profileName" to "Ada", "counting" to counting, "profileImageDefault" to true, "profileImage" to image,
        "startTime" to "2025-03-07 14:05:00", "totalTimerStartTime" to started,
        "is24Hour" to is24Hour, "isEUDateFormat" to eu, "freeTrial" to false
    )

    /**
     * The total timer started 10 min ago, the current side 60 s ago, and otherSec gives the other
     * side's elapsed seconds: 120 shows as a base 120 000 ms back.
     */
    fun breastfeed(counting: Boolean, side: String, started: String = ago(600_000), otherSec: String = "120"): Map<String, Any> =
        duration(counting, name = "Breastfeed", started = started) +
            mapOf("side" to side, "currentSideStartTime" to ago(60_000), "otherSec" to otherSec)
}

@RunWith(RobolectricTestRunner::class)
class TimerNotificationTest {
    private lateinit var dartEvents: MutableList<Any?>
    /**
     * A getter, so every use reads the NotificationManager shadow afresh.
     */
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java))

    @Before
    fun start() {
        launch()
        dartEvents = listen("com.melsato.eventChannel/notifications")
    }

    /**
     * single() fails on zero or several notifications, so reposting the same id has to replace the
     * one already shown.
     */
    private fun shown(): Notification = notifications.allNotifications.single()

    /**
     * Each call inflates a fresh view from the posted RemoteViews, so a tap always acts on the
     * notification's current state.
     */
    private fun expanded(): View = shown().bigContentView.apply(context, FrameLayout(context))

    private fun chronometerBase(view: View, id: Int) = view.findViewById<Chronometer>(id)!!.base

    @Test
    fun durationTimerPostsTheTimerNotification() {
        // The returned 7 is btn_id "7" as an Int.
        assertEquals(7, dart.invokeMethod("notification/Duration", "durationTimer", Timers.duration(counting = true)))

        assertSame(shown(), notifications.getNotification("MELSATO_TIMER", 7))
        assertEquals("Ada | Bottle", text(shown().headsUpContentView.apply(context, FrameLayout(context)), R.id.tvNameAndCub))
        val view = expanded()
        assertEquals("Ada | Bottle", text(view, R.id.tvNameAndCub))
        // 2025-03-07 14:05 in US month/day order and 12-hour time becomes 03/07 and 02:05 PM.
        assertEquals("Last bottle, 03/07\n02:05 PM", text(view, R.id.tvLastLog))
        assertEquals("02:05 PM", text(view, R.id.startTime))
        assertEquals("Save", text(view, R.id.saveButton))
        assertTrue(shown().extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER))
        // totalTimerStartTime was 60 s ago, so the base lies 60 000 ms before elapsedRealtime.
        assertEquals(SystemClock.elapsedRealtime() - 60_000.0, chronometerBase(view, R.id.simpleChronometer).toDouble(), 2_000.0)
    }

    @Test
    fun datesFollowThe24HourAndEuFlagsAndTheNoLogMarkerLeavesTheLastLogBlank() {
        // is24Hour and eu together give day/month and 14:05; the next two cases each change one of
        // the two flags.
        dart.invokeMethod("notification/Duration", "durationTimer", Timers.duration(counting = true, is24Hour = true, eu = true))
        assertEquals("Last bottle, 07/03\n14:05", text(expanded(), R.id.tvLastLog))
        assertEquals("14:05", text(expanded(), R.id.startTime))

        dart.invokeMethod("notification/Duration", "durationTimer", Timers.duration(counting = true, is24Hour = true))
        assertEquals("Last bottle, 03/07\n14:05", text(expanded(), R.id.tvLastLog))

        dart.invokeMethod("notification/Duration", "durationTimer", Timers.duration(counting = true, eu = true))
        assertEquals("Last bottle, 07/03\n02:05 PM", text(expanded(), R.id.tvLastLog))

        // A last time of 0000-01-01 is read as no earlier log and leaves the line empty.
        dart.invokeMethod("notification/Duration", "durationTimer", Timers.duration(counting = true, last = "0000-01-01"))
        assertEquals("", text(expanded(), R.id.tvLastLog))
    }

    @Test
    fun breastfeedTimerPostsBothSides() {
        assertEquals(7, dart.invokeMethod("notification/Duration", "breastfeedTimer", Timers.breastfeed(counting = true, side = "1")))

        val view = expanded()
        assertEquals("Ada | Breastfeed", text(view, R.id.tvNameAndCub))
        val now = SystemClock.elapsedRealtime()
        // With side 1, the left chronometer counts the current side (60 s), the right one shows
        // otherSec (120 s), and the main one shows the total (600 s).
        assertEquals(now - 60_000.0, chronometerBase(view, R.id.leftChrono).toDouble(), 2_000.0)
        assertEquals(now - 120_000.0, chronometerBase(view, R.id.rightChrono).toDouble(), 2_000.0)
        assertEquals(now - 600_000.0, chronometerBase(view, R.id.simpleChronometer).toDouble(), 2_000.0)
    }

    @Test
    fun timersAreListedAndRemovedOneOrAll() {
        dart.invokeMethod("notification/Duration", "durationTimer", Timers.duration(counting = true, id = "7"))
        dart.invokeMethod("notification/Duration", "durationTimer", Timers.duration(counting = false, id = "8"))
        // Reposting id 7 replaces its entry rather than adding a second one.
        dart.invokeMethod("notification/Duration", "durationTimer", Timers.duration(counting = true, id = "7"))
        // The reply order is not relied on, so the ids are sorted before they are compared.
        assertEquals(listOf("7", "8"), (dart.invokeMethod("notification/Duration", "getAllNotification", emptyMap()) as List<*>).sortedBy { it as String })

        assertEquals("", dart.invokeMethod("notification/Duration", "deleteDurationTimer", mapOf("notificationId" to "7")))
        assertEquals(listOf("8"), dart.invokeMethod("notification/Duration", "getAllNotification", emptyMap()))
        // Without a notificationId nothing is removed, and the reply is still an empty string.
        assertEquals("", dart.invokeMethod("notification/Duration", "deleteDurationTimer", emptyMap()))
        assertEquals(listOf("8"), dart.invokeMethod("notification/Duration", "getAllNotification", emptyMap()))

        assertEquals("", dart.invokeMethod("notification/Duration", "deleteAllTimers", emptyMap()))
        assertEquals(emptyList<String>(), dart.invokeMethod("notification/Duration", "getAllNotification", emptyMap()))
    }

    @Test
    fun timerButtonsReportTheirActionToDart() {
        dart.invokeMethod("notification/Duration", "durationTimer", Timers.duration(counting = true))
        tap(expanded(), R.id.saveButton)
        tap(expanded(), R.id.playPause)
        tap(expanded(), R.id.tvContent)
        // While counting, both playPause and the tvContent area send PAUSE, and Save sends
        // SAVE_TIMER; each action ends in -7, the button id.
        assertEquals(listOf("SAVE_TIMER-7", "PAUSE-7", "PAUSE-7"), dartEvents)

        // Reposting the timer as paused turns the same button into PLAY.
        dart.invokeMethod("notification/Duration", "durationTimer", Timers.duration(counting = false))
        tap(expanded(), R.id.playPause)
        assertEquals("PLAY-7", dartEvents.last())
    }

    @Test
    fun anActionWithNoDartListenerIsDropped() {
        dart.invokeMethod("notification/Duration", "durationTimer", Timers.duration(counting = true))
        // The tap below still fires its broadcast, but nothing reaches the list.
        dart.cancel("com.melsato.eventChannel/notifications")
        tap(expanded(), R.id.saveButton)
        assertEquals(emptyList<Any?>(), dartEvents)
    }

    @Test
    fun sleepOver25HoursShowsPausedAt24h59m59s() {
        dart.invokeMethod("notification/Duration", "durationTimer",
            Timers.duration(counting = true, name = "Sleep", started = Timers.ago(26 * 3_600_000L)))
        val view = expanded()
        assertFalse(shown().extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER))
        // The shown time is held at 24 h 59 m 59 s = 86 400 + 3 540 + 59 = 89 999 s, not the real
        // 26 h.
        assertEquals(SystemClock.elapsedRealtime() - 89_999_000.0, chronometerBase(view, R.id.simpleChronometer).toDouble(), 2_000.0)
        tap(view, R.id.playPause)
        // A held Sleep timer reads as paused, so playPause sends PLAY.
        assertEquals(listOf("PLAY-7"), dartEvents)

        dart.invokeMethod("notification/Duration", "durationTimer",
            Timers.duration(counting = true, name = "Bottle", started = Timers.ago(26 * 3_600_000L)))
        // The same age under the name Bottle keeps the chronometer running, so the cap depends on
        // the button name.
        assertTrue(shown().extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER))
    }

    @Test
    fun twoSidedTimerOver2AndAHalfHoursShowsPausedAndCapped() {
        dart.invokeMethod("notification/Duration", "breastfeedTimer",
            Timers.breastfeed(counting = true, side = "1", started = Timers.ago(3 * 3_600_000L), otherSec = "3600"))
        val view = expanded()
        val now = SystemClock.elapsedRealtime()
        assertFalse(shown().extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER))
        // The total is held at 2 h 29 m 59 s = 8 999 s.
        assertEquals(now - 8_999_000.0, chronometerBase(view, R.id.simpleChronometer).toDouble(), 2_000.0)
        // The left side shows 8 999 − 3 600 = 5 399 s, the capped total less the other side,
        // although its own side started only 60 s ago.
        assertEquals(now - 5_399_000.0, chronometerBase(view, R.id.leftChrono).toDouble(), 2_000.0)
        assertEquals(now - 3_600_000.0, chronometerBase(view, R.id.rightChrono).toDouble(), 2_000.0)
    }

    @Test
    fun twoSidedTimerSidesSendPlayPauseOrSwitch() {
        // Each case gives the actions of a left tap and a right tap. On the current side (1 is
        // left) the tap sends PAUSE or PLAY according to counting; on the other side it sends
        // SWITCH.
        val cases = listOf(
            Triple(true, "1", listOf("PAUSE-7", "SWITCH-7")),
            Triple(true, "2", listOf("SWITCH-7", "PAUSE-7")),
            Triple(false, "1", listOf("PLAY-7", "SWITCH-7")),
            Triple(false, "2", listOf("SWITCH-7", "PLAY-7")),
        )
        for ((counting, side, actions) in cases) {
            dart.invokeMethod("notification/Duration", "breastfeedTimer", Timers.breastfeed(counting, side))
            // Cleared after posting, so the previous case's actions don't count toward this one.
            dartEvents.clear()
            tap(expanded(), R.id.leftSide)
            tap(expanded(), R.id.rightSide)
            tap(expanded(), R.id.leftPlayPause)
            tap(expanded(), R.id.rightPlayPause)
            tap(expanded(), R.id.saveButton)
            // Both the side areas and the side playPause buttons send the same pair, followed by
            // one SAVE_TIMER.
            assertEquals("counting=$counting side=$side", actions + actions + "SAVE_TIMER-7", dartEvents)
        }
    }
}
