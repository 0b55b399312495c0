/*
 * Builds and posts an ongoing custom notification for a running or paused timer, in two forms: a
 * general one, and a two-sided one with a separate counter for each side. Each show method
 * registers its channel and turns stored "yyyy-MM-dd HH:mm:ss" strings into elapsed milliseconds
 * and display text. It then prepares a circular profile picture and fills a compact and a large
 * RemoteViews layout. Play, pause, switch and save taps go to MyBroadcastReceiver through
 * PendingIntents whose actions carry the button ID. Both methods post under the same tag with the
 * button ID as notification ID, so calling either again for a button replaces its earlier
 * notification.
 */
package com.melsato.button

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.icu.text.SimpleDateFormat
import android.media.AudioManager
import android.os.Build
import android.os.SystemClock
import android.view.View
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.melsato.button.model.ProfileButton

import java.util.Date

class ActiveTimerWidget {
    /**
     * Notification tag; together with the button ID it identifies the notification that later
     * calls replace.
     */
    private val TAG = "MELSATO_TIMER"

    //COUNTING TIMERS NOTIFICATION
    fun showNotification(
        context: Context, button: ProfileButton,
        name: String,
        countingStatus: Boolean, startTime: String, totalTimerStartTime: String,
        profileImage: ByteArray, profileImageDefault: Boolean, is24Hour: Boolean, isEUDateFormat: Boolean, freeTrail: Boolean
    ): Int {
        // Local copy so that the duration cap below can force the paused state.
        var countingStatus = countingStatus

        val notificationManager = NotificationManagerCompat.from(context)
        val NOTIFICATION_CHANNEL_ID = "melsatoTimerChannel"
        val channelName: CharSequence = "Timer Notification"
        val channelDescription = "Notification of currently running timers on the app"
        val importance = NotificationManager.IMPORTANCE_DEFAULT
        // Creating the channel on every call does no harm: registering an existing channel ID
        // again keeps any settings the user has changed and only updates its name and description.
        // The sound is set to null so the channel stays silent.
        val mChannel = NotificationChannel(
            NOTIFICATION_CHANNEL_ID,
            channelName,
            importance
        )
        mChannel.description = channelDescription
        mChannel.setSound(null, null)
        //Register notification channel
        var mNotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        mNotificationManager.createNotificationChannel(mChannel)

        // The start time shows the time only, while the last-log text shows the date and time on
        // two lines. Example: is24Hour=false and isEUDateFormat=true give "dd/MM\nhh:mm a". The
        // else branch covers both 12-hour cases.
        var timerTimeFormat = "HH:mm"
        var lastDateFormat: String
        if (is24Hour && isEUDateFormat) {
            lastDateFormat = "dd/MM\nHH:mm"
        } else if (is24Hour && !isEUDateFormat) {
            lastDateFormat = "MM/dd\nHH:mm"
        } else {
            timerTimeFormat = "hh:mm a"
            if (!is24Hour && isEUDateFormat){
                lastDateFormat = "dd/MM\nhh:mm a"
            }else{
                lastDateFormat = "MM/dd\nhh:mm a"
            }

        }
        // Milliseconds from totalTimerStartTime to now, read in the device's default time zone;
        // this value drives both chronometers.
        var totalTimerTimeMilli = getMillisecondsSinceDate(totalTimerStartTime)

        //Format the last log date and the timer start time

        var lastDateFormatted = getDateString(button.btn_last, lastDateFormat)

        var startDateFormatted = getDateString(startTime, timerTimeFormat)

        // Convert byte array to Bitmap
        var profileImageBm: Bitmap = BitmapFactory.decodeByteArray(profileImage, 0, profileImage.size)

        // The bytes must hold a decodable image. A default picture gets a 300-pixel white margin
        // on every side before cropping, so it appears smaller inside the circle.
        if (profileImageDefault) {
            profileImageBm = addWhiteBorder(profileImageBm, 300)
        }

       //Cap the sleep timer at 25 hours and stop it
       if (button.btn_name == "Sleep" && totalTimerTimeMilli > 90000000) {
           // 89,999,000 ms is 24:59:59, so the stopped chronometer shows one second under the
           // 25-hour limit.
           totalTimerTimeMilli = 89999000
           countingStatus = false
    }


        // Compact layout with the name, the button name and the total chronometer only. It is used
        // as the heads-up view and, from Android 12, also as the collapsed view.
        var remoteViewsHeadsUp = RemoteViews(context.packageName, R.layout.minimized_timer)


        remoteViewsHeadsUp.setTextViewText(
            R.id.tvNameAndCub,
            name + " | " + button.btn_name
        )
        // A Chronometer shows elapsedRealtime minus its base, so a base of now minus the elapsed
        // time continues the count. Example: a timer started 90 minutes ago gives 5,400,000 ms and
        // the view reads 1:30:00. When countingStatus is false, the view stays fixed at that
        // value.
        remoteViewsHeadsUp.setChronometer(R.id.simpleChronometer, SystemClock.elapsedRealtime() - totalTimerTimeMilli, null, countingStatus)



        //DEFAULT TIMER NOTIFICATION
        var remoteViews = RemoteViews(context.packageName, R.layout.duration_timer)

        remoteViews.setTextViewText(
            R.id.tvNameAndCub,
            name + " | " + button.btn_name
        )

        // getDateString returns "-" for the "0000-01-01" placeholder, which means there is no
        // earlier log; the last-log text is then left empty.
        if (lastDateFormatted != "-") {
            remoteViews.setTextViewText(R.id.tvLastLog, "Last ${button.btn_name.lowercase()}, $lastDateFormatted")
        } else {
            remoteViews.setTextViewText(R.id.tvLastLog, "")
        }

        remoteViews.setChronometer(R.id.simpleChronometer, SystemClock.elapsedRealtime() - totalTimerTimeMilli, null, countingStatus)
        remoteViews.setTextViewText(R.id.startTime, startDateFormatted)
        //SET UP UI IF TIMER IS PAUSED OR RUNNING WILL CHANGE THE COLOR FROM DISPLAYING AS PAUSED, OR IT WILL ALLOW USER TO PAUSe
        if (!countingStatus) {
            // A grey background with a play icon marks a paused timer; green with a pause icon
            // marks a running one.
            remoteViews.setInt(
                R.id.tvContent, "setBackgroundResource",
                R.drawable.rounded_grey
            )
            remoteViews.setImageViewResource(R.id.playPause, R.mipmap.play_button)
        } else {
            remoteViews.setInt(
                R.id.tvContent, "setBackgroundResource",
                R.drawable.rounded_green
            )
            remoteViews.setImageViewResource(R.id.playPause, R.mipmap.pause_button)
        }
        // getCroppedBitmap recycles the bitmap it receives, so profileImageBm must not be drawn
        // again after this call.
        remoteViews.setImageViewBitmap(R.id.imgWidgetAlbumArt, getCroppedBitmap(profileImageBm))


        // The badge is always shown; only its light or dark image follows the night-mode setting.
        remoteViews.setViewVisibility(R.id.imgPremiumBadge, View.VISIBLE)

        if (isNightMode(context)) {
            //Night mode is active, use the dark version of the image.
            remoteViews.setImageViewResource(R.id.imgPremiumBadge, R.mipmap.premium_logo_dark)
        } else {
            //Night mode is not active, use the light version of the image.
            remoteViews.setImageViewResource(R.id.imgPremiumBadge, R.mipmap.premium_logo_light)
        }


        // Padding is added only below Android 12, and the compact view gets no bottom padding.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            remoteViews.setViewPadding(R.id.layout_root, 12, 16, 12, 16)
           remoteViewsHeadsUp.setViewPadding(R.id.layout_root, 12, 16, 12, 0)
        }

        //MAKE THE PLAY OR PAUSE BUTTONS CLICKABLE
        val actionIntent = Intent(context, MyBroadcastReceiver::class.java)
        // Each button gets its own action string. PendingIntents are matched by their intent's
        // action as well as the request code, so one button's intents do not overwrite another's
        // even though all use request code 0.
        actionIntent.action = "SAVE_TIMER-" + button.btn_id
        // From Android 12 a mutability flag is required, so FLAG_IMMUTABLE is set. Older versions
        // also get FLAG_ONE_SHOT, so the intent can be sent only once.
        val savePendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getBroadcast(context, 0, actionIntent, PendingIntent.FLAG_IMMUTABLE)
        } else {
            PendingIntent.getBroadcast(context, 0, actionIntent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)
        }


        //save button
        remoteViews.setOnClickPendingIntent(R.id.saveButton, savePendingIntent)
        remoteViews.setTextViewText(R.id.saveButton, "Save")

        //DETERMINE IF TIMER IS PAUSED OR RUNNING AND MAKE PLAY OR PAUSE BUTTONS
        if (!countingStatus) {
            // The action is changed after the save PendingIntent was built. That one keeps
            // "SAVE_TIMER", so this reuse of actionIntent does not alter it.
            actionIntent.action = "PLAY-" + button.btn_id
            //set the play button
            remoteViews.setImageViewResource(R.id.playPause, R.mipmap.play_button)
        } else {
            actionIntent.action = "PAUSE-" + button.btn_id
            //set the pause button
            remoteViews.setImageViewResource(R.id.playPause, R.mipmap.pause_button)
        }

        //if the timer is paused than allow player to resume otherwise allow user to pause timer
        var playPausePendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Built after the action is chosen, so it carries PLAY or PAUSE. The same intent
            // serves both the content area and the icon.
            PendingIntent.getBroadcast(context, 0, actionIntent, PendingIntent.FLAG_IMMUTABLE)
        } else {
            PendingIntent.getBroadcast(context, 0, actionIntent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)
        }

        remoteViews.setOnClickPendingIntent(R.id.tvContent, playPausePendingIntent)
        remoteViews.setOnClickPendingIntent(R.id.playPause, playPausePendingIntent)


        // Create the notification
        var builder = NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.mipmap.launcher_icon)
            .setCustomBigContentView(remoteViews)
            .setCustomHeadsUpContentView(remoteViewsHeadsUp)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setWhen(0)
            .setAutoCancel(false)
            .setSound(null, AudioManager.STREAM_NOTIFICATION)
            .setShowWhen(false)
            .setOnlyAlertOnce(true)
            .setUsesChronometer(countingStatus)


        // From Android 12 the compact layout is also the collapsed view. Below that version, only
        // the large and heads-up views are set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setCustomContentView(remoteViewsHeadsUp)
        }

        // Show the notification
        val notificationId = button.btn_id.toInt()
        // Because of the tag and button ID, a repeat call updates this notification in place, and
        // setOnlyAlertOnce keeps those updates from alerting again.
        notificationManager.notify(TAG, notificationId, builder.build())
        return notificationId
    }

    /**
     * Follows the same flow as showNotification on a separate channel and adds a chronometer for
     * each side. Side "1" is the left counter and "2" the right one. currentSideStartTimer dates
     * the start of the active side, and otherSideSeconds holds the other side's total in seconds.
     */
    fun showNotificationBreastfeed(
        context: Context, button: ProfileButton,
        name: String,
        countingStatus: Boolean, startTime: String, totalTimerStartTime: String,
        profileImage: ByteArray, profileImageDefault: Boolean, side: String, currentSideStartTimer: String, otherSideSeconds: String,  is24Hour: Boolean,
        isEUDateFormat: Boolean, freeTrail: Boolean
    ): Int {
        // Copied so that the duration cap below can stop the timer.
        var countingStatus = countingStatus

        val notificationManager = NotificationManagerCompat.from(context)
        val NOTIFICATION_CHANNEL_ID = "melsatoTimerChannelBreastfeed"
        val channelName: CharSequence = "Timer Notification"
        val channelDescription = "Notification of currently running timers on the app"
        val importance = NotificationManager.IMPORTANCE_DEFAULT
        val mChannel = NotificationChannel(
            NOTIFICATION_CHANNEL_ID,
            channelName,
            importance
        )
        mChannel.description = channelDescription
        mChannel.setSound(null, null)
        //Register notification channel
        var mNotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        mNotificationManager.createNotificationChannel(mChannel)

        var timerTimeFormat = "HH:mm"
        var lastDateFormat: String
        // Time on the active side since it was last started, measured the same way as the total.
        var activeSideMillis = getMillisecondsSinceDate(currentSideStartTimer)

        // Converts seconds to ms; toLong throws NumberFormatException on non-numeric text.
        // Example: "600" gives 600,000.
        val otherSideMillis = otherSideSeconds.toLong() * 1000

        if (is24Hour && isEUDateFormat) {
            lastDateFormat = "dd/MM\nHH:mm"
        } else if (is24Hour && !isEUDateFormat) {
            lastDateFormat = "MM/dd\nHH:mm"
        } else {
            timerTimeFormat = "hh:mm a"
            if (!is24Hour && isEUDateFormat){
                lastDateFormat = "dd/MM\nhh:mm a"
            }else{
                lastDateFormat = "MM/dd\nhh:mm a"
            }

        }
        var totalTimerTimeMilli = getMillisecondsSinceDate(totalTimerStartTime)

        //Format the last log date and the timer start time

        var lastDateFormatted = getDateString(button.btn_last, lastDateFormat)

        var startDateFormatted = getDateString(startTime, timerTimeFormat)

        // Convert byte array to Bitmap
        var profileImageBm: Bitmap = BitmapFactory.decodeByteArray(profileImage, 0, profileImage.size)

        if (profileImageDefault) {
            profileImageBm = addWhiteBorder(profileImageBm, 300)
        }

            //Max duration to stop recording
            if (totalTimerTimeMilli > 9000000) {
                    // Caps the total at 2:29:59 (8,999,000 ms), one second under 9,000,000 ms. The
                    // active side gets whatever the other side leaves of the cap, so both sides
                    // add up to the total. Example: an otherSideMillis of 3,600,000 leaves
                    // 5,399,000 for the active side.
                    activeSideMillis = (8999000 - otherSideMillis)
                    totalTimerTimeMilli = 8999000L
                    countingStatus = false
            }

        var remoteViewsHeadsUp = RemoteViews(context.packageName, R.layout.minimized_timer)


        remoteViewsHeadsUp.setTextViewText(
            R.id.tvNameAndCub,
            name + " | " + button.btn_name
        )
        remoteViewsHeadsUp.setChronometer(R.id.simpleChronometer, SystemClock.elapsedRealtime() - totalTimerTimeMilli, null, countingStatus)


        //DEFAULT TIMER NOTIFICATION LARGER
        var remoteViews =
            RemoteViews(context.packageName, R.layout.breastfeed_timer)

        remoteViews.setTextViewText(
            R.id.tvNameAndCub,
            name + " | " + button.btn_name
        )

        if (lastDateFormatted != "-") {
            remoteViews.setTextViewText(R.id.tvLastLog, "Last ${button.btn_name.lowercase()}, $lastDateFormatted")
        } else {
            remoteViews.setTextViewText(R.id.tvLastLog, "")
        }

        remoteViews.setChronometer(R.id.simpleChronometer, SystemClock.elapsedRealtime() - totalTimerTimeMilli, null, countingStatus)
        remoteViews.setTextViewText(R.id.startTime, startDateFormatted)
        remoteViews.setImageViewBitmap(R.id.imgWidgetAlbumArt, getCroppedBitmap(profileImageBm))

        remoteViews.setViewVisibility(R.id.imgPremiumBadge, View.VISIBLE)
        if (isNightMode(context)) {
            //Night mode is active, use the dark version of the image.
            remoteViews.setImageViewResource(R.id.imgPremiumBadge, R.mipmap.premium_logo_dark)
        } else {
            //Night mode is not active, use the light version of the image.
            remoteViews.setImageViewResource(R.id.imgPremiumBadge, R.mipmap.premium_logo_light)
        }

        //Breastfeed Clock

        //Set the chronometer based on the last startTimer for each counter
        remoteViews.setChronometer(R.id.rightChrono, if (side == "2") SystemClock.elapsedRealtime() - activeSideMillis else SystemClock.elapsedRealtime() - otherSideMillis, null, countingStatus && side == "2")
        // As with the right counter above, only the active side's chronometer counts, and only
        // while the timer runs; the other side shows its stored time, fixed. Example: side "1"
        // running makes the left counter tick from now minus activeSideMillis and holds the right
        // one at otherSideMillis. A side value other than "1" or "2" holds both counters at the
        // other side's time.
        remoteViews.setChronometer(R.id.leftChrono, if (side == "1") SystemClock.elapsedRealtime() - activeSideMillis else SystemClock.elapsedRealtime() - otherSideMillis, null, countingStatus && side == "1")



        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            remoteViews.setViewPadding(R.id.layout_root, 12, 16, 12, 16)
            remoteViewsHeadsUp.setViewPadding(R.id.layout_root, 12, 16, 12, 0)
        }

        // Paused: both sides and the content area are grey, with play icons. Running: the active
        // side is green with a pause icon, and the other side is grey with a play icon.
        if (!countingStatus) {
            remoteViews.setInt(
                R.id.rightSide, "setBackgroundResource",
                R.drawable.rounded_grey
            )
            remoteViews.setInt(
                R.id.leftSide, "setBackgroundResource",
                R.drawable.rounded_grey
            )
            remoteViews.setInt(
                R.id.tvContent, "setBackgroundResource",
                R.drawable.rounded_grey
            )
            remoteViews.setImageViewResource(R.id.rightPlayPause, R.mipmap.play_button)
            remoteViews.setImageViewResource(R.id.leftPlayPause, R.mipmap.play_button)
        } else {
            // Example: side "1" makes the right side grey and the left side green.
            val rightSideBackground = if (side == "1") R.drawable.rounded_grey else R.drawable.rounded_green
            val leftSideBackground = if (side == "2") R.drawable.rounded_grey else R.drawable.rounded_green

            if (side == "1") {
                remoteViews.setImageViewResource(R.id.rightPlayPause, R.mipmap.play_button)
                remoteViews.setImageViewResource(R.id.leftPlayPause, R.mipmap.pause_button)
            } else {
                remoteViews.setImageViewResource(R.id.rightPlayPause, R.mipmap.pause_button)
                remoteViews.setImageViewResource(R.id.leftPlayPause, R.mipmap.play_button)
            }
            remoteViews.setInt(
                R.id.tvContent, "setBackgroundResource",
                R.drawable.rounded_green
            )
            remoteViews.setInt(
                R.id.rightSide, "setBackgroundResource",
                rightSideBackground
            )

            remoteViews.setInt(
                R.id.leftSide, "setBackgroundResource",
                leftSideBackground
            )
        }

        //MAKE THE PLAY OR PAUSE BUTTONS CLICKABLE
        val actionIntent = Intent(context, MyBroadcastReceiver::class.java)
        // Save keeps "SAVE_TIMER-<btn_id>". The side intents below reuse actionIntent with other
        // actions, and each getBroadcast call takes the action set just before it.
        actionIntent.action = "SAVE_TIMER-" + button.btn_id
        val savePendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getBroadcast(context, 0, actionIntent, PendingIntent.FLAG_IMMUTABLE)
        } else {
            PendingIntent.getBroadcast(context, 0, actionIntent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)
        }

        //save button
        remoteViews.setOnClickPendingIntent(R.id.saveButton, savePendingIntent)
        remoteViews.setTextViewText(R.id.saveButton, "Save")

        //Left and right side actions depend on whether the timer is running and which side is active
        val leftSideIntent: PendingIntent
        val rightSideIntent: PendingIntent
        // Tapping the active side plays or pauses it, and tapping the other side sends SWITCH.
        // Example: with side "2" running, the left side sends SWITCH-<id> and the right side sends
        // PAUSE-<id>.
        if(!countingStatus){
            actionIntent.action = if(side == "1") "PLAY-" + button.btn_id else "SWITCH-" + button.btn_id
            leftSideIntent = PendingIntent.getBroadcast(context, 0, actionIntent, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_ONE_SHOT)

            actionIntent.action = if (side == "1") "SWITCH-" + button.btn_id else "PLAY-" + button.btn_id
            rightSideIntent = PendingIntent.getBroadcast(context, 0, actionIntent, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_ONE_SHOT)
        }else{
            actionIntent.action = if (side == "1") "PAUSE-" + button.btn_id else "SWITCH-" + button.btn_id
            leftSideIntent = PendingIntent.getBroadcast(context, 0, actionIntent, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_ONE_SHOT)

            actionIntent.action = if (side == "1") "SWITCH-" + button.btn_id else "PAUSE-" + button.btn_id
            rightSideIntent = PendingIntent.getBroadcast(context, 0, actionIntent, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_ONE_SHOT)
        }

        // Each side's background area and its icon share one intent.
        remoteViews.setOnClickPendingIntent(R.id.leftSide, leftSideIntent)
        remoteViews.setOnClickPendingIntent(R.id.rightSide, rightSideIntent)
        remoteViews.setOnClickPendingIntent(R.id.leftPlayPause,  leftSideIntent)
        remoteViews.setOnClickPendingIntent(R.id.rightPlayPause, rightSideIntent)


        // Create the notification
        var builder = NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.mipmap.launcher_icon)
            .setCustomBigContentView(remoteViews)
            .setCustomHeadsUpContentView(remoteViewsHeadsUp)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setWhen(0)
            .setAutoCancel(false)
            .setSound(null, AudioManager.STREAM_NOTIFICATION)
            .setShowWhen(false)
            .setOnlyAlertOnce(true)
            .setUsesChronometer(countingStatus)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setCustomContentView(remoteViewsHeadsUp)
        }

        // Show the notification
        val notificationId = button.btn_id.toInt()
        // Uses the same tag and ID space as showNotification, so this replaces any counting
        // notification for the same button.
        notificationManager.notify(TAG, notificationId, builder.build())
        return notificationId
    }


    /**
     * Masks uiMode down to its night bits; only UI_MODE_NIGHT_YES gives true, so an undefined mode
     * counts as day.
     */
    fun isNightMode(context: Context): Boolean {
        return context.resources.configuration.uiMode and
                Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
    }

    /**
     * Parses the "yyyy-MM-dd HH:mm:ss" pattern in the default time zone and subtracts the result
     * from the current time. Text that does not match makes parse throw ParseException, and a time
     * in the future gives a negative result.
     */
    private fun getMillisecondsSinceDate(startTime: String): Long {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val date = sdf.parse(startTime)

        val currentDate = Date()

        return currentDate.time - date.time
    }

    private fun getDateString(date: String, format: String): String {
        // Placeholder for "no date"; callers compare the returned "-" to blank the last-log text.
        if(date == "0000-01-01"){
            return "-"
        }
        // Parses the stored pattern and formats the result with the given pattern. Example: a
        // stored time of 13:05:00 gives 13:05 with "HH:mm", or 01:05 PM with "hh:mm a".
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val dateObj = simpleDateFormat.parse(date)
        val newFormat = SimpleDateFormat(format)
        return newFormat.format(dateObj)
    }

    /**
     * Returns a new white bitmap that is larger by borderSize on each side, with bmp drawn at
     * (borderSize, borderSize). Example: a 200x200 image with a border of 300 gives 800x800. The
     * input bitmap is not recycled here.
     */
    private fun addWhiteBorder(bmp: Bitmap, borderSize: Int): Bitmap {
        val bmpWithBorder =
            Bitmap.createBitmap(bmp.width + borderSize * 2, bmp.height + borderSize * 2, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmpWithBorder)
        canvas.drawColor(Color.WHITE)
        canvas.drawBitmap(bmp, borderSize.toFloat(), borderSize.toFloat(), null)
        return bmpWithBorder
    }

    private fun getCroppedBitmap(srcBitmap: Bitmap): Bitmap {
        // Uses the shorter side so that the circle fits. Example: 400x300 gives 300.
        val size = minOf(srcBitmap.width, srcBitmap.height)

        val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(output)
        val paint = Paint().apply {
            isAntiAlias = true
        }

        val rect = Rect(0, 0, size, size)
        // The opaque oval becomes the mask for the next draw.
        canvas.drawOval(RectF(rect), paint)

        // SRC_IN keeps source pixels only where the oval was drawn, which leaves the corners
        // transparent.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        // The offset is negative along the longer side, which centres the crop. Example: a 400x300
        // source is drawn at x=-50, y=0, dropping 50 pixels on each side.
        canvas.drawBitmap(srcBitmap, ((size - srcBitmap.width) / 2).toFloat(), ((size - srcBitmap.height) / 2).toFloat(), paint)

        srcBitmap.recycle()

        return output
    }

 }
