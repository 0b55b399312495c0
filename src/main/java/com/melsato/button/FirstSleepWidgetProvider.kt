/*
 * Renders the sleep home-screen widget for one baby profile from values the Flutter side stores
 * through home_widget. onUpdate first turns the last sleep timestamp into two display strings, a
 * date-and-time form and a time-only form, using the user's 12/24-hour and day/month choices, and
 * measures the entry's age in seconds. Each widget id then receives identical RemoteViews showing
 * the string suited to that age, the last sleep value, a profile colour circle and a tap target.
 * Unlike the routines widget it follows only the system night mode. The enable, delete and disable
 * callbacks maintain "flutter."-prefixed flags in FlutterSharedPreferences, and the first-time
 * flag set in onEnabled later gates the lock overlay and the upgrade link for non-Plus users.
 */
package com.melsato.button

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.RemoteViews
import es.antonborri.home_widget.HomeWidgetProvider
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar

class FirstSleepWidgetProvider : HomeWidgetProvider() {

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
        widgetData: SharedPreferences
    ) {
        // There is no catch and the finally block is empty, so an exception here, such as a
        // ParseException from a badly formatted timestamp, leaves onUpdate before any widget is
        // updated.
        try {
            // Stored timestamps must follow this pattern; SimpleDateFormat parses them in the
            // device's default locale and time zone.
            val inputFormat: DateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            // Both start at "now". If there is no valid sleep entry, inputDate stays "now"
            // and timeDifference is about 0.
            var inputDate = Calendar.getInstance().time
            val currentTime = Calendar.getInstance().time
            val sharedPreferences = context.getSharedPreferences("FlutterSharedPreferences",Context.MODE_PRIVATE);
            val mode = context.resources.configuration.uiMode
            val isDarkThemeOn = mode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
            val babyProfileName = widgetData.getString("_babyProfileName*firstProfileSleep", "-")
            val babyProfileId = widgetData.getString("_babyProfileId*firstProfileSleep", "-")
            val buttonId = widgetData.getString("_buttonId*firstProfileSleep", "-")
            val babyProfileColor = widgetData.getString("_babyProfileColor*firstProfileSleep", "-")
            val isPlusUser = widgetData.getBoolean("isPlus*firstProfileSleep", true)
            // Together these two flags pick one of four output layouts below.
            val timeFormatBool = widgetData.getBoolean("_timeFormat*is24Hours",false)
            val dateFormatBool = widgetData.getBoolean("_dateFormat*isEUDateFormat",false)
            val sleepInputString = widgetData.getString("_sleepDuration*firstProfileSleep", "-")
            val lastSleepDate: String?
            val lastSleepTime: String?

            if (sleepInputString != null && sleepInputString != "-" && !sleepInputString.contains("0000-01-01") && !sleepInputString.contains("0000-00-00")) {
                // Reached only for a real timestamp: "-" and values containing the zero dates
                // "0000-01-01" or "0000-00-00" count as no entry and produce empty strings.
                var desiredDateFormat: DateFormat = SimpleDateFormat("MM/dd, hh:mm a")
                var desiredTimeFormat: DateFormat = SimpleDateFormat("hh:mm a")
                // Only the EU-only case keeps the 12-hour time-only format, so 20:30 shows as
                // "08:30 PM" there and when neither flag is set, but as "20:30" in both 24-hour
                // cases.
                if (timeFormatBool && dateFormatBool) {
                    desiredDateFormat = SimpleDateFormat("dd/MM, HH:mm")
                    desiredTimeFormat = SimpleDateFormat("HH:mm")
                } else if (timeFormatBool && !dateFormatBool) {
                    desiredDateFormat = SimpleDateFormat("MM/dd, HH:mm")
                    desiredTimeFormat = SimpleDateFormat("HH:mm")
                } else if (!timeFormatBool && dateFormatBool) {
                    desiredDateFormat = SimpleDateFormat("dd/MM, hh:mm a")
                }
                // lastSleepDate and lastSleepTime both render this same instant; the widget later
                // picks one by the entry's age.
                inputDate = inputFormat.parse(sleepInputString)
                lastSleepDate = desiredDateFormat.format(inputDate)
                lastSleepTime = desiredTimeFormat.format(inputDate)
            } else {
                lastSleepTime = ""
                lastSleepDate = ""
            }

            // Example: an entry 25 hours old gives 90000 s, above the 86400 threshold used below,
            // so the date form is shown; one 3 hours old gives 10800 s and only the time. A future
            // timestamp yields a negative value and also takes the time form.
            val timeDifference = (currentTime.time - inputDate.time) / 1000 // difference in seconds
            val lastSleepValue = widgetData.getString("_lastSleepLogValue*firstProfileSleep", "-")

            for (widgetId in appWidgetIds) {
                val views = RemoteViews(context.packageName, R.layout.sleep_widget_layout).apply {
                    if (isDarkThemeOn) {
                        setInt(R.id.layout1, "setBackgroundResource", R.drawable.rounded_layout_dark)
                        setImageViewResource(R.id.lockedImage, R.mipmap.small_widget_locked_dark)
                    } else if (!isDarkThemeOn) {
                        setInt(R.id.layout1, "setBackgroundResource", R.drawable.rounded_layout_light)
                        setImageViewResource(R.id.lockedImage, R.mipmap.small_widget_locked)
                    }
                    
                    // Uppercased, so "mia" gives the title "MIA | SLEEP"; an absent key gives the
                    // "-" default and the title "- | SLEEP".
                    val counterValue = babyProfileName!!.uppercase()
                    val title = "$counterValue | SLEEP"
                    // tv_counter2 is cleared once a real name exists; with "-" it keeps whatever
                    // the layout defines.
                    if (babyProfileName != "-") {
                        setTextViewText(R.id.tv_counter2, "")
                    }

                    // Open App on Widget Click
                    val pendingIntent = if (isPlusUser){
                        // Plus users get a URI built from profile id, button id and "sleep";
                        // non-Plus users holding the first-time flag go to "<id>-upgradeToPlus";
                        // the rest get a launch with no URI.
                        CustomHomeWidgetLaunchIntent.getActivity(
                            context,
                            MainActivity::class.java,
                            WidgetUriHelper.launchUri(
                                babyProfileId,
                                buttonId,
                                "sleep"
                            )
                        )
                    } else if (!isPlusUser && sharedPreferences.getBoolean("flutter.firstTimeSleepWidgetUser",false)) {
                        CustomHomeWidgetLaunchIntent.getActivity(
                            context,
                            MainActivity::class.java,
                            Uri.parse(babyProfileId.toString()+"-upgradeToPlus")
                        )
                    } else {
                        CustomHomeWidgetLaunchIntent.getActivity(
                            context,
                            MainActivity::class.java
                        )
                    }
                    // Codes "16" to "24" each pick a circle drawable; any other non-null code,
                    // including the "-" default, falls back to the same drawable as "24", and null
                    // leaves the layout's own circle.
                    if (babyProfileColor != null){
                        when (babyProfileColor){
                            "16" -> setImageViewResource(R.id.bgCircle, R.drawable.circle_powderblue)
                            "17" -> setImageViewResource(R.id.bgCircle, R.drawable.circle_purpleshadows)
                            "18" -> setImageViewResource(R.id.bgCircle, R.drawable.circle_bananamania)
                            "19" -> setImageViewResource(R.id.bgCircle, R.drawable.circle_lavenderweb)
                            "20" -> setImageViewResource(R.id.bgCircle, R.drawable.circle_melon)
                            "21" -> setImageViewResource(R.id.bgCircle, R.drawable.circle_lightblue)
                            "22" -> setImageViewResource(R.id.bgCircle, R.drawable.circle_pewterblue)
                            "23" -> setImageViewResource(R.id.bgCircle, R.drawable.circle_lightapricot)
                            "24" -> setImageViewResource(R.id.bgCircle, R.drawable.circle_thistle)
                            else -> setImageViewResource(R.id.bgCircle, R.drawable.circle_thistle)
                        }
        
                    }
                    setOnClickPendingIntent(R.id.widget_root, pendingIntent)
                    setTextViewText(R.id.tv_counter, title)

                    // A missing value ("-") shows "-" and "Ready" whatever the timestamp is.
                    if (lastSleepValue != "-"){

                        // 86400 seconds is one day: older entries show the date-and-time string,
                        // newer ones only the time.
                        if (timeDifference > 86400) {
                            setTextViewText(R.id.timeInterval, "Last: $lastSleepDate")
                        } else {
                            setTextViewText(R.id.timeInterval, "Last: $lastSleepTime")
                        }
                        setTextViewText(R.id.addText, lastSleepValue.toString())
                    } else {
                        setTextViewText(R.id.addText, lastSleepValue)
                        setTextViewText(R.id.timeInterval, "Ready")
                        
                    }

                    // Text colours follow the system night mode only; no theme file is read here.
                    if (isDarkThemeOn) {
                        setTextColor(R.id.timeInterval,Color.parseColor("#ffffff"))
                        setTextColor(R.id.addText,Color.parseColor("#ffffff"))
                    } else {
                        setTextColor(R.id.timeInterval,Color.parseColor("#121344"))
                        setTextColor(R.id.addText,Color.parseColor("#121344"))
                    }

                    // Matches the upgrade branch condition, so the lock overlay appears exactly
                    // when a tap opens the upgrade screen.
                    if (!isPlusUser && sharedPreferences.getBoolean("flutter.firstTimeSleepWidgetUser",false)) {
                        setViewVisibility(R.id.lockedLayout, View.VISIBLE)
                    } else {
                        setViewVisibility(R.id.lockedLayout, View.GONE)
                    }
                }

                // Instruct the widget manager to update the widget
                appWidgetManager.updateAppWidget(widgetId, views)
            }
        } finally { }
    }
    override fun onDisabled(context: Context) {
        super.onDisabled(context)

        // Runs after the last instance is removed and clears the active flag.
        setWidgetActive(false, context)
        val serviceIntent = Intent(context, FirstSleepWidgetProvider::class.java);
        context.stopService(serviceIntent);
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        // Recomputes the flag from the ids still bound to this provider, so deleting one of
        // several instances keeps it true.
        setWidgetActive(AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, FirstSleepWidgetProvider::class.java)).isNotEmpty(), context)
        val serviceIntent = Intent(context, FirstSleepWidgetProvider::class.java);
        context.stopService(serviceIntent);
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        val sharedPreferences = context.getSharedPreferences("FlutterSharedPreferences",Context.MODE_PRIVATE);
        // The first-time flag is set only on the first enable ever recorded;
        // hasUsedSleepWidgetBefore stops later re-adds from setting it again, and nothing in this
        // class clears it.
        if (!sharedPreferences.getBoolean("flutter.hasUsedSleepWidgetBefore",false)) {
            sharedPreferences.edit().putBoolean("flutter.firstTimeSleepWidgetUser",true).apply();
            sharedPreferences.edit().putBoolean("flutter.hasUsedSleepWidgetBefore",true).apply();
        }
        setWidgetActive(true, context)
        val serviceIntent = Intent(context, FirstSleepWidgetProvider::class.java);
        context.startService(serviceIntent);
    }
    /**
     * Writes "flutter.firstSleepWidget", following the plugin's "flutter." key prefix so the Dart
     * side can read whether a sleep widget is on screen.
     */
    private fun setWidgetActive(isActive: Boolean, context: Context) {

        val sharedPreferences = context.getSharedPreferences("FlutterSharedPreferences",Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean("flutter.firstSleepWidget", isActive).apply();
    }
}
