/*
 * Renders the breastfeeding widget for the first baby profile from values the Flutter side stores
 * through home_widget, and records widget presence in FlutterSharedPreferences. onUpdate reads the
 * profile, plan flag, format choices and last feed time once, then builds identical RemoteViews
 * for every widget id. The lifecycle callbacks keep flutter.firstBfWidget in step with whether any
 * instance exists. onEnabled marks a first-time user on the very first enable, and onUpdate then
 * shows a locked overlay and an upgrade link to users without Plus.
 */
package com.melsato.button

import android.appwidget.AppWidgetManager
import android.app.PendingIntent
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

class FirstBfWidgetProvider: HomeWidgetProvider() {


    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
        widgetData: SharedPreferences
    ) {
        val currentTime = Calendar.getInstance().time
        var lastTime = Calendar.getInstance().time
        // This is the Flutter shared_preferences store, separate from widgetData; its keys carry
        // the flutter. prefix that the Dart plugin adds.
        val sp = context.getSharedPreferences(
            "FlutterSharedPreferences", Context.MODE_PRIVATE
        )
        val isNightMode = (context.resources.configuration.uiMode
                and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES)

        var dateFormatted:String = ""
        var timeFormatted:String = ""


        val babyProfileName = widgetData.getString("_babyProfileName*firstProfileBf", "-")
        val babyProfileId = widgetData.getString("_babyProfileId*firstProfileBf", "-")
        val buttonId = widgetData.getString("_buttonId*firstProfileBf", "-")
        val babyProfileColor = widgetData.getString("_babyProfileColor*firstProfileBf", "-")
        // Defaults to true when the flag was never written, so an unknown plan is treated as Plus.
        val isPlus = widgetData.getBoolean("isPlus*firstProfileBf", true)
        val timeFormat = widgetData.getBoolean("_timeFormat*is24Hours", false)
        val dateFormat = widgetData.getBoolean("_dateFormat*isEUDateFormat", false)
        val bfDuration = widgetData.getString("_bfDuration*firstProfileBf", "-")
        // A missing or null value, or one containing either all-zero date string, leaves lastTime
        // at the current time and both formatted strings empty.
        if(bfDuration != "-" && bfDuration != null && !bfDuration.contains("0000-01-01")
            && !bfDuration.contains("0000-00-00") ) {
            val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            var formatterUser = SimpleDateFormat("MM/dd, hh:mm a")
            var timeFormatter = SimpleDateFormat("hh:mm a")
            // is24Hours picks HH over hh with am/pm, and isEUDateFormat picks dd/MM over MM/dd;
            // with both false the defaults above stay. For example, 24-hour plus EU gives dd/MM,
            // HH:mm with a time of HH:mm.
            if(timeFormat && dateFormat) {
                 formatterUser = SimpleDateFormat("dd/MM, HH:mm")
                 timeFormatter = SimpleDateFormat("HH:mm")
            } else if(timeFormat && !dateFormat) {
                formatterUser = SimpleDateFormat("MM/dd, HH:mm")
                timeFormatter = SimpleDateFormat("HH:mm")
            } else if(!timeFormat && dateFormat) {
                formatterUser = SimpleDateFormat("dd/MM, hh:mm a")
            }
            // The text is parsed in the device's default time zone; text not matching yyyy-MM-dd
            // HH:mm:ss makes parse throw ParseException out of onUpdate.
            lastTime = formatter.parse(bfDuration)
            dateFormatted = formatterUser.format(lastTime)
            timeFormatted = timeFormatter.format(lastTime)
        }

        // Whole seconds since the last feed. With no valid record this is about 0, because both
        // times were taken at the start of the call.
        val differenceInMillies = currentTime.getTime() - lastTime.getTime()
        val seconds =
            differenceInMillies / 1000
        val text = widgetData.getString("_lastBfLogValue*firstProfileBf", "-")
        for (widgetId in appWidgetIds) {
            val views = RemoteViews(context.packageName, R.layout.bf_widget_layout).apply {
                if(isNightMode) {
                    setInt(R.id.layout1,"setBackgroundResource", R.drawable.rounded_layout_dark)
                    setImageViewResource(R.id.lockedImage, R.mipmap.small_widget_locked_dark)
                } else if(!isNightMode) {
                    setInt(R.id.layout1,"setBackgroundResource", R.drawable.rounded_layout_light)
                    setImageViewResource(R.id.lockedImage, R.mipmap.small_widget_locked)
                }
                // Locale.ROOT keeps the uppercasing independent of the device language, such as
                // the dotted and dotless i in Turkish.
                val title = "${babyProfileName!!.uppercase(Locale.ROOT)} | BREASTFEED"
                if(babyProfileName != "-") {
                    setTextViewText(R.id.tv_counter2, "")
                }
                // There are three tap targets. Plus users open the app with a WidgetUriHelper URI
                // built from profile id, button id and bf. Non-Plus first-time users get a
                // <profileId>-upgradeToPlus URI. Everyone else opens MainActivity with no data.
                val pendingIntent = if(isPlus) {
                    CustomHomeWidgetLaunchIntent.getActivity(
                        context,
                        MainActivity::class.java,
                        WidgetUriHelper.launchUri(babyProfileId, buttonId, "bf"))
                } else if(!isPlus && sp.getBoolean("flutter.firstTimeBfWidgetUser", false)) {
                    CustomHomeWidgetLaunchIntent.getActivity(
                        context,
                        MainActivity::class.java,
                        Uri.parse("$babyProfileId-upgradeToPlus"))
                } else {
                    CustomHomeWidgetLaunchIntent.getActivity(
                        context,
                        MainActivity::class.java)
                }

                // Color codes 16 to 24 choose a circle drawable, and any other non-null code falls
                // back to thistle; a null code sets no image here.
                if (babyProfileColor != null) {
                    when (babyProfileColor) {
                        "16" -> setImageViewResource(R.id.bgCircle, R.drawable.circle_powderblue)
                        "17" -> setImageViewResource(R.id.bgCircle, R.drawable.circle_purpleshadows)
                        "18" -> setImageViewResource(R.id.bgCircle, R.drawable.circle_bananamania)
                        "19" -> setImageViewResource(R.id.bgCircle, R.drawable.circle_lavenderweb)
                        "20" -> setImageViewResource(R.id.bgCircle, R.drawable.circle_melon)
                        "21" -> setImageViewResource(R.id.bgCircle, R.drawable.circle_lightblue)
                        "22" -> setImageViewResource(R.id.bgCircle, R.drawable.circle_pewterblue)
                        "23" -> setImageViewResource(R.id.bgCircle, R.drawable.circle_lightapricot)
                        "24" -> setImageViewResource(R.id.bgCircle, R.drawable.circle_thistle)
                        else -> {
                            setImageViewResource(R.id.bgCircle, R.drawable.circle_thistle)
                        }
                    }
                }
                setOnClickPendingIntent(
                    R.id.widget_root,
                    pendingIntent
                )
                setTextViewText(R.id.tv_counter, title)

                if(text != "-") {
                    // A feed more than a day ago shows date and time, otherwise only the time. For
                    // example, 90 minutes ago gives 5400 seconds and shows the time, while 30
                    // hours ago gives 108000 and shows the date.
                    if (seconds > 86400) {
                        setTextViewText(R.id.timeInterval, "Last: $dateFormatted")
                    } else {
                        setTextViewText(R.id.timeInterval, "Last: $timeFormatted")
                    }
                    setTextViewText(R.id.addText, text.toString())
                } else {
                    setTextViewText(R.id.addText, text)
                    setTextViewText(R.id.timeInterval, "Ready")
                }
                if(isNightMode) {
                    setTextColor(R.id.timeInterval, Color.parseColor("#ffffff"))
                    setTextColor(R.id.addText, Color.parseColor("#ffffff"))
                } else {
                    setTextColor(R.id.timeInterval, Color.parseColor("#121344"))
                    setTextColor(R.id.addText, Color.parseColor("#121344"))
                }

                // Same condition as the upgrade intent, so the locked overlay appears exactly when
                // a tap leads to the upgrade URI.
                if(!isPlus && sp.getBoolean("flutter.firstTimeBfWidgetUser", false)) {
                    setViewVisibility(R.id.lockedLayout, View.VISIBLE)
                } else {
                    setViewVisibility(R.id.lockedLayout, View.GONE)
                }
            }
            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(widgetId, views)
        }
    }
    /**
     * Runs when the last instance of this provider is removed, and clears flutter.firstBfWidget.
     */
    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        setWidgetActive(false, context)
        context.stopService(Intent(context, FirstBfWidgetProvider::class.java))
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        // Recomputes the flag from the ids AppWidgetManager still lists for this provider, so
        // removing one of several instances keeps it true.
        setWidgetActive(AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, FirstBfWidgetProvider::class.java)).isNotEmpty(), context)
        context.stopService(Intent(context, FirstBfWidgetProvider::class.java))
    }


    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        val sp = context.getSharedPreferences(
            "FlutterSharedPreferences", Context.MODE_PRIVATE
        )
        // hasUsedBfWidgetBefore makes this a one-time step: only the first enable sets
        // firstTimeBfWidgetUser, and nothing in this file clears it again.
        if(!sp.getBoolean("flutter.hasUsedBfWidgetBefore", false)) {
            sp.edit().putBoolean("flutter.firstTimeBfWidgetUser", true).apply()
            sp.edit().putBoolean("flutter.hasUsedBfWidgetBefore", true).apply()
        }

        setWidgetActive(true, context)
        context.startService(Intent(context, FirstBfWidgetProvider::class.java))

    }

    /**
     * Writes flutter.firstBfWidget for all three lifecycle callbacks.
     */
    private fun setWidgetActive(isActive: Boolean, context: Context) {
        val sp = context.getSharedPreferences(
            "FlutterSharedPreferences", Context.MODE_PRIVATE
        )
        sp.edit().putBoolean("flutter.firstBfWidget", isActive).apply()
    }
}
