/*
 * Draws the bottle home-screen widget for the first baby profile from values the app has stored in
 * the widget data preferences, and keeps flags in the app's shared preferences in step with the
 * widget's lifecycle. onUpdate reads every value once and formats the last bottle timestamp. It
 * then builds one identical RemoteViews per widget id, with colors, texts, a tap action and a
 * locked overlay. onEnabled, onDeleted and onDisabled write the flutter.firstBottleWidget flag
 * through setWidgetActive. onEnabled also sets the one-time first-use flag that onUpdate later
 * reads to choose the locked state.
 */
package com.melsato.button

import android.app.PendingIntent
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

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Extends the home_widget library's provider, whose onUpdate variant also receives the widget data
 * preferences.
 */
class FirstBottleWidgetProvider : HomeWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray, widgetData: SharedPreferences) {
        // Both start at the current instant; lastTime is replaced only when a stored timestamp
        // parses, so with no history diff below comes out near zero.
        var currentTime = Calendar.getInstance().time
        var lastTime = Calendar.getInstance().time

        // Separate from widgetData: this store holds the flutter.-prefixed flags written by
        // onEnabled and setWidgetActive.
        val sharedPrefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

        val nightMode: Int = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        val darkMode = nightMode == Configuration.UI_MODE_NIGHT_YES
        var profileText = widgetData.getString("_babyProfileName*firstProfileBottle", "-")
        var profileId = widgetData.getString("_babyProfileId*firstProfileBottle", "-")
        var buttonId = widgetData.getString("_buttonId*firstProfileBottle", "-")
        var profileColor = widgetData.getString("_babyProfileColor*firstProfileBottle", "-")
        var isPlus = widgetData.getBoolean("isPlus*firstProfileBottle", true)
        // Together the two format flags pick one of four display patterns below; both false keeps
        // the 12-hour, month-first defaults.
        var is24HoursTime = widgetData.getBoolean("_timeFormat*is24Hours", false)
        var isEuroDate = widgetData.getBoolean("_dateFormat*isEUDateFormat", false)
        var lastBottleDate = ""
        var lastBottleTime = ""

        var lastTimeString = widgetData.getString("_bottleDuration*firstProfileBottle", "-")

        // Null, the "-" default and zero-year placeholder timestamps all mean no bottle is
        // recorded, so both display strings stay empty.
        if ((lastTimeString == null) || (lastTimeString.compareTo("-") == 0) || (lastTimeString.contains("0000-01-01")) || (lastTimeString.contains("0000-00-00"))) {
            lastBottleDate = ""
            lastBottleTime = ""
        } else {
            // Stored values must use this pattern; parsing uses the device's default time zone and
            // locale.
            val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            var formatterShort = SimpleDateFormat("MM/dd, hh:mm a")
            var timeHoursOnly = SimpleDateFormat("hh:mm a")
            if (is24HoursTime && isEuroDate){
                formatterShort = SimpleDateFormat("dd/MM, HH:mm")
                timeHoursOnly = SimpleDateFormat("HH:mm")
            }else if (is24HoursTime && !isEuroDate){
                formatterShort = SimpleDateFormat("MM/dd, HH:mm")
                timeHoursOnly = SimpleDateFormat("HH:mm")
            }else if (!is24HoursTime && isEuroDate){
                formatterShort = SimpleDateFormat("dd/MM, hh:mm a")
            }
            // lastBottleDate holds month/day or day/month plus the time, and lastBottleTime holds
            // only the time; for example 14:05 renders as 14:05 in 24-hour mode and as 02:05 with
            // an AM/PM marker otherwise.
            lastTime = formatter.parse(lastTimeString)
            lastBottleDate = formatterShort.format(lastTime)
            lastBottleTime = timeHoursOnly.format(lastTime)
        }
        // The millisecond difference divided by 1000 gives whole seconds, which are compared below
        // against 86,400; for example 90,000 seconds picks lastBottleDate and 3,600 picks
        // lastBottleTime.
        var diff = (currentTime.time - lastTime.time) / 1000
        // The "-" default marks no logged value and switches the widget to its Ready state below.
        var addText = widgetData.getString("_lastBottleLogValue*firstProfileBottle", "-")

            // All values were read before the loop, so every widget id receives the same content.
            for (appWidgetId in appWidgetIds) {
                val views = RemoteViews(context.packageName, R.layout.bottle_widget_layout).apply {
                    if (darkMode){
                        setInt(R.id.layout1, "setBackgroundResource",R.drawable.rounded_layout_dark)
                        setImageViewResource(R.id.lockedImage,R.mipmap.small_widget_locked_dark)
                    }else if (!darkMode){
                        setInt(R.id.layout1,"setBackgroundResource",R.drawable.rounded_layout_light)
                        setImageViewResource(R.id.lockedImage,R.mipmap.small_widget_locked)
                    }
                    // profileText is asserted non-null here; with the "-" default the heading
                    // reads "- | BOTTLE".
                    val profileUp = profileText!!.uppercase(Locale.ROOT)
                    val profFormatted = "$profileUp | BOTTLE"

                    // Only a real profile name clears the secondary counter text; with "-" it
                    // keeps whatever the layout defines.
                    if (profileText != "-"){
                        setTextViewText(R.id.tv_counter2,"")
                    }
                    val pendingIntent: PendingIntent
                    // Plus users get a deep link built from the profile id, the button id and
                    // "bottle". Non-Plus users flagged as first-time widget users get a
                    // "<profileId>-upgradeToPlus" URI, and everyone else gets a plain launch of
                    // MainActivity.
                    if (isPlus) {
                        pendingIntent = CustomHomeWidgetLaunchIntent.getActivity(
                            context,
                            MainActivity::class.java,
                            WidgetUriHelper.launchUri(profileId, buttonId, "bottle")
                        )
                    } else if (!isPlus && sharedPrefs.getBoolean("flutter.firstTimeBottleWidgetUser", false)){
                        pendingIntent = CustomHomeWidgetLaunchIntent.getActivity(
                            context,
                            MainActivity::class.java,
                            Uri.parse(profileId + "-upgradeToPlus")
                        )
                    }
                    else{
                        pendingIntent = CustomHomeWidgetLaunchIntent.getActivity(
                            context,
                            MainActivity::class.java
                        )
                    }





                    // Color codes 16 through 24 pick a circle drawable; any other non-null string,
                    // including the "-" default, falls back to thistle, and null leaves the circle
                    // unchanged.
                    when(profileColor){
                        "16" -> setImageViewResource(R.id.bgCircle, R.drawable.circle_powderblue)
                        "17" -> setImageViewResource(R.id.bgCircle, R.drawable.circle_purpleshadows)
                        "18" -> setImageViewResource(R.id.bgCircle, R.drawable.circle_bananamania)
                        "19" -> setImageViewResource(R.id.bgCircle, R.drawable.circle_lavenderweb)
                        "20" -> setImageViewResource(R.id.bgCircle, R.drawable.circle_melon)
                        "21" -> setImageViewResource(R.id.bgCircle, R.drawable.circle_lightblue)
                        "22" -> setImageViewResource(R.id.bgCircle, R.drawable.circle_pewterblue)
                        "23" -> setImageViewResource(R.id.bgCircle, R.drawable.circle_lightapricot)
                        "24" -> setImageViewResource(R.id.bgCircle, R.drawable.circle_thistle)
                        null -> Unit
                        else -> setImageViewResource(R.id.bgCircle, R.drawable.circle_thistle)

                    }
                    setOnClickPendingIntent(R.id.widget_root,pendingIntent)
                    setTextViewText(R.id.tv_counter, profFormatted)

                    if (addText != "-"){
                        // Older than a day: show the date as well as the time
                        if (diff > 86400){
                            setTextViewText(R.id.timeInterval, "Last: ${lastBottleDate}")
                        }else{
                            setTextViewText(R.id.timeInterval, "Last: ${lastBottleTime}")
                        }
                        setTextViewText(R.id.addText, addText.toString())
                    }else{
                        // With no logged value, "-" itself is shown beside the Ready label.
                        setTextViewText(R.id.addText, addText)
                        setTextViewText(R.id.timeInterval, "Ready")
                    }
                    // Text colors follow the system night mode only; this provider reads no theme
                    // override.
                    if (darkMode) {
                        setTextColor(R.id.timeInterval, Color.parseColor("#ffffff"))
                        setTextColor(R.id.addText, Color.parseColor("#ffffff"))
                    }else{
                        setTextColor(R.id.timeInterval, Color.parseColor("#121344"))
                        setTextColor(R.id.addText, Color.parseColor("#121344"))

                    }
                    // Same condition as the upgrade intent above, so the locked overlay appears
                    // exactly when a tap leads to the upgrade URI.
                    if (!isPlus && sharedPrefs.getBoolean("flutter.firstTimeBottleWidgetUser", false)){
                        setViewVisibility(R.id.lockedLayout,View.VISIBLE)
                    }
                    else{
                        setViewVisibility(R.id.lockedLayout,View.GONE)
                    }



                }
                // Pushes the finished views for this id; nothing built above reaches the home
                // screen until this call.
                appWidgetManager.updateAppWidget(appWidgetId, views)
            }

    }
    /**
     * Called when the last instance is removed; the active flag is cleared unconditionally.
     */
    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        setWidgetActive(false,context)
        val intent = Intent(context, FirstBottleWidgetProvider::class.java)
        context.stopService(intent)
    }
    /**
     * Runs on any deletion; the active flag stays set while other instances of this widget remain.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray){
        super.onDeleted(context, appWidgetIds)
        setWidgetActive(AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, FirstBottleWidgetProvider::class.java)).isNotEmpty(),context)

        val intent = Intent(context, FirstBottleWidgetProvider::class.java)
        context.stopService(intent)
    }
    /**
     * Called when the first instance is added. The hasUsed flag makes the first-time flag a
     * one-shot: it is set only on the very first enable, and nothing in this provider clears it
     * later.
     */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        val sharedPrefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        if (!sharedPrefs.getBoolean("flutter.hasUsedBottleWidgetBefore", false)){
            sharedPrefs.edit().putBoolean("flutter.firstTimeBottleWidgetUser", true).apply()
            sharedPrefs.edit().putBoolean("flutter.hasUsedBottleWidgetBefore", true).apply()
        }
        setWidgetActive(true,context)

        val intent = Intent(context, FirstBottleWidgetProvider::class.java)
        context.startService(intent)
    }
    /**
     * Sole writer of flutter.firstBottleWidget in this provider; apply() updates the in-memory
     * value at once and saves to disk in the background.
     */
    private fun setWidgetActive(state: Boolean, context: Context){
        val sharedPrefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        sharedPrefs.edit().putBoolean("flutter.firstBottleWidget", state).apply()
    }
}
