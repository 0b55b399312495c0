/*
 * Renders the home-screen widget for logging a pumping session for the first baby profile, and
 * records whether any instance of it is placed. onUpdate reads the profile, plan and format
 * settings and the last pump log from the widget's SharedPreferences. It derives the texts once
 * and applies the same RemoteViews to every widget id. The lifecycle callbacks keep
 * "flutter.firstPumpWidget" in FlutterSharedPreferences in step with placement. onEnabled also
 * sets the first-time-user flag that later makes onUpdate lock the widget and link to the upgrade
 * for users without Plus.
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

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Extends the home_widget plugin's provider, which passes onUpdate the SharedPreferences holding
 * widget data. The keys here end in "*firstProfilePump", apart from the two format keys shared
 * with the diaper widget.
 */
class FirstPumpWidgetProvider : HomeWidgetProvider() {
    /**
     * Values that do not depend on the widget id are computed once, so every placed instance shows
     * the same content.
     */
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
        widgetData: SharedPreferences
    ) {

        val rawNowTime = Calendar.getInstance().time
        // Begins as the current time, taken just after rawNowTime. Without a valid stored log,
        // diff is a few negative milliseconds integer-divided by 1000. For example, -2 / 1000
        // gives 0, which picks the time-only text.
        var rawLastUsed = Calendar.getInstance().time

        //flutter widget data
        val flutterPrefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

        // The night bits share uiMode with other flags and are masked out first; only
        // UI_MODE_NIGHT_YES means dark, and an undefined mode renders light.
        val darkModeFlag = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        val darkMode = darkModeFlag == Configuration.UI_MODE_NIGHT_YES

        val babyProfileName = widgetData.getString("_babyProfileName*firstProfilePump", "-")
        val babyProfileId = widgetData.getString("_babyProfileId*firstProfilePump", "-")
        val buttonId = widgetData.getString("_buttonId*firstProfilePump", "-")
        val babyProfileColor = widgetData.getString("_babyProfileColor*firstProfilePump", "-")
        // Defaults to true when the key is absent, which gives the deep link and no lock until the
        // app stores false.
        val isPlus = widgetData.getBoolean("isPlus*firstProfilePump", true)
        // Both format keys have no profile suffix, so the diaper widget reads the same two
        // settings.
        val is24Hours = widgetData.getBoolean("_timeFormat*is24Hours", false)
        val isEUDateFormat = widgetData.getBoolean("_dateFormat*isEUDateFormat", false)

        //log time
        val logTime = widgetData.getString("_pumpDuration*firstProfilePump", "-")
        var logTimeText = ""
        var lastUsedTime = ""
        // Check if logTime string is a valid date
        if (logTime != null && logTime != "-" && !logTime.contains("0000-01-01") && !logTime.contains("0000-00-00")) {
            // Reached only for a stored value without either zero-date marker; otherwise both
            // texts stay empty. The value must match this pattern. For example, a time part of
            // 09:30:00 prints as 09:30 AM in 12-hour form and 09:30 in 24-hour form.
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            // The starting formats are US order and 12-hour. outputSdf includes month and day for
            // logs older than a day, and outputTimeSdf holds just the time.
            var outputSdf = SimpleDateFormat("MM/dd, hh:mm a")
            var outputTimeSdf = SimpleDateFormat("hh:mm a")
            // Only 12-hour EU keeps the default outputTimeSdf, since the short form has no date part.
            if (is24Hours && isEUDateFormat){
                outputSdf = SimpleDateFormat("dd/MM, HH:mm")
                outputTimeSdf = SimpleDateFormat("HH:mm")
            }else if (is24Hours && !isEUDateFormat){
                outputSdf = SimpleDateFormat("MM/dd, HH:mm")
                outputTimeSdf = SimpleDateFormat("HH:mm")
            }else if (!is24Hours && isEUDateFormat){
                outputSdf = SimpleDateFormat("dd/MM, hh:mm a")
            }
            // Both texts are formatted from this one parsed instant. The reassignment makes diff
            // reflect the log's real age.
            rawLastUsed = sdf.parse(logTime)
            lastUsedTime = outputSdf.format(rawLastUsed)
            logTimeText = outputTimeSdf.format(rawLastUsed)
        }

        // Time difference between last logged time and now time in seconds
        val diff = rawNowTime.time.minus(rawLastUsed.time) / 1000

        //bottom left widget textview
        val lastLogValue = widgetData.getString("_lastPumpLogValue*firstProfilePump", "-")

        // Each id receives a RemoteViews built from the shared values and is updated on its own.
        appWidgetIds.forEach { widgetId ->
            val views = RemoteViews(
                context.packageName, R.layout.pump_widget_layout
            ).apply {
                //basic layout
                if (darkMode) {
                    // Background and lock image change in the same branch, so the overlay follows
                    // the theme.
                    setInt(R.id.layout1, "setBackgroundResource", R.drawable.rounded_layout_dark)
                    setImageViewResource(R.id.lockedImage, R.mipmap.small_widget_locked_dark)
                }else if (!darkMode) {
                    setInt(
                        R.id.layout1,
                        "setBackgroundResource",
                        R.drawable.rounded_layout_light
                    )
                    setImageViewResource(R.id.lockedImage, R.mipmap.small_widget_locked)
                }

                //small textView values
                val tvCounter = babyProfileName!!.uppercase(Locale.ROOT) + " | PUMP"

                // tv_counter2 is cleared only when a profile name is stored; with the "-" default,
                // tv_counter reads "- | PUMP". Locale.ROOT keeps the upper-casing independent of
                // the device language.
                if (babyProfileName != "-"){
                    setTextViewText(R.id.tv_counter2, "")
                }

                //widget open
                val pendingIntent = if (isPlus){
                    // The launch URI combines the profile id, the button id and the "pump" type,
                    // so the app learns which button was tapped.
                    val widgetUri = WidgetUriHelper.launchUri(babyProfileId, buttonId, "pump")
                    CustomHomeWidgetLaunchIntent.getActivity(
                        context,
                        MainActivity::class.java,
                        widgetUri
                    )
                }else{
                    // Non-Plus users holding the first-time flag open the app with the profile id
                    // followed by "-upgradeToPlus". lockedLayout is shown under the same condition
                    // below, so the lock and the upgrade link appear together.
                    if (!isPlus && flutterPrefs.getBoolean(
                            "flutter.firstTimePumpWidgetUser", false)){
                        CustomHomeWidgetLaunchIntent.getActivity(
                            context,
                            MainActivity::class.java,
                            Uri.parse( "$babyProfileId-upgradeToPlus")
                        )
                    }else{
                        // Every other non-Plus user gets a launch without a URI.
                        CustomHomeWidgetLaunchIntent.getActivity(
                            context,
                            MainActivity::class.java
                        )
                    }
                }

                //IMPORTANT: set icon according to the child color
                when {
                    // A null color skips the match and leaves the layout's circle. The "-" default
                    // and codes outside "16" to "24" take else, which draws the same circle as
                    // "24".
                    babyProfileColor != null -> {
                        when (babyProfileColor) {
                            "16" -> setImageViewResource(
                                R.id.bgCircle,
                                R.drawable.circle_powderblue
                            ) // powder blue
                            "17" -> setImageViewResource(
                                R.id.bgCircle,
                                R.drawable.circle_purpleshadows
                            ) //purple shadows
                            "18" -> setImageViewResource(
                                R.id.bgCircle,
                                R.drawable.circle_bananamania
                            ) //banana mania
                            "19" -> setImageViewResource(
                                R.id.bgCircle,
                                R.drawable.circle_lavenderweb
                            ) //lavender web
                            "20" -> setImageViewResource(
                                R.id.bgCircle,
                                R.drawable.circle_melon
                            ) //melon
                            "21" -> setImageViewResource(
                                R.id.bgCircle,
                                R.drawable.circle_lightblue
                            ) //light blue
                            "22" -> setImageViewResource(
                                R.id.bgCircle,
                                R.drawable.circle_pewterblue
                            ) //pewter blue
                            "23" -> setImageViewResource(
                                R.id.bgCircle,
                                R.drawable.circle_lightapricot
                            ) // light apricot
                            "24" -> setImageViewResource(
                                R.id.bgCircle,
                                R.drawable.circle_thistle
                            ) // thistle
                            else -> {
                                setImageViewResource(
                                    R.id.bgCircle,
                                    R.drawable.circle_thistle
                                ) // thistle (default)
                            }
                        }
                    }
                }
                // Attached to the root view, so a tap anywhere on the widget fires the intent.
                setOnClickPendingIntent(R.id.widget_root, pendingIntent)

                //small widget textviews
                setTextViewText(R.id.tv_counter, tvCounter)
                // The stored last value, not logTime, picks "Last:" or "Ready". A value whose time
                // is missing or a zero date shows "Last: " with nothing after it.
                if (lastLogValue != "-"){
                    // diff counts seconds, so 86400 is one day. A log 30 hours old gives 108000
                    // and shows the date form; 3600 (one hour) shows the time only.
                    if (diff > 86400) { //show date if more than 24 hours
                        setTextViewText(R.id.timeInterval, "Last: $lastUsedTime")
                    }else{
                        setTextViewText(R.id.timeInterval, "Last: $logTimeText")
                    }
                    setTextViewText(R.id.addText, "$lastLogValue")
                }else{
                    // Without a stored value, the "-" default fills the value text.
                    setTextViewText(R.id.addText, "$lastLogValue")
                    setTextViewText(R.id.timeInterval, "Ready")

                }
                //text color changes according tp dark/light mode
                if (darkMode) {
                    // Colors are set in both branches, so every update defines them for the
                    // current theme.
                    setTextColor(R.id.timeInterval, Color.parseColor("#ffffff"))
                    setTextColor(R.id.addText, Color.parseColor("#ffffff"))
                }else {
                    setTextColor(R.id.timeInterval, Color.parseColor("#121344"))
                    setTextColor(R.id.addText, Color.parseColor("#121344"))

                }

                //locked
                if (!isPlus && flutterPrefs.getBoolean("flutter.firstTimePumpWidgetUser", false)) {
                    // The first-time flag is never cleared in this class, so the lock stays
                    // visible on each update while isPlus is false.
                    setViewVisibility(R.id.lockedLayout, View.VISIBLE)
                }else{
                    setViewVisibility(R.id.lockedLayout, View.GONE)
                }
            }
            // Swaps in the remote view built above for this instance.
            appWidgetManager.updateAppWidget(widgetId, views)

        }
    }

    //When no instances of the widget are active
    override fun onDisabled(context: Context) {
        // Runs once the last instance is removed; false tells the app side that no pump widget
        // remains.
        super.onDisabled(context)
        setWidgetActive(false, context)
        // Stop the background service when no more widgets are active
        val serviceIntent = Intent(context, FirstPumpWidgetProvider::class.java)
        // Stops a component named by this provider class; onDeleted sends the same intent, and
        // onEnabled starts it.
        context.stopService(serviceIntent)
    }

    /**
     * Called on every removal; the active flag drops to false only when no other instance remains.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        // True if the manager still lists any id for this provider at this point, and false when
        // none are left.
        setWidgetActive(AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, FirstPumpWidgetProvider::class.java)).isNotEmpty(), context)
        val serviceIntent = Intent(context, FirstPumpWidgetProvider::class.java)
        // This stop request is sent on every removal, even when other instances remain.
        context.stopService(serviceIntent)
    }

    //Start the service when the user adds a widget
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        // The "flutter."-prefixed keys match how the Flutter shared_preferences plugin stores
        // entries in this file, so the Dart side sees them without the prefix.
        val sharedPrefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

        val hasUsedWidgetBefore = sharedPrefs.getBoolean("flutter.hasUsedPumpWidgetBefore", false)

        // hasUsedPumpWidgetBefore is set here and never reset in this class, so the first-time
        // flag is written only on the very first enable.
        if (!hasUsedWidgetBefore) {
            // The two flags go through separate edits, each applied asynchronously.
            sharedPrefs.edit().putBoolean("flutter.firstTimePumpWidgetUser", true).apply()
            sharedPrefs.edit().putBoolean("flutter.hasUsedPumpWidgetBefore", true).apply()

        }
        // The placement flag is set on every enable, not only the first.
        setWidgetActive(true, context)
        val serviceIntent = Intent(context, FirstPumpWidgetProvider::class.java)
        context.startService(serviceIntent)
    }

    /**
     * Used by all three lifecycle callbacks, so the placement key appears only here.
     */
    private fun setWidgetActive(isActive: Boolean, context: Context) {
        val flutterPreferences = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        flutterPreferences.edit().putBoolean("flutter.firstPumpWidget", isActive).apply()
    }
}
