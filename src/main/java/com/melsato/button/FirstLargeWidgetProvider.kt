/*
 * Renders the large home-screen widget for the first stored profile. onUpdate reads profile data,
 * tracker timestamps, summary texts and format flags from widgetData, then builds one RemoteViews
 * per widget id and hands it to AppWidgetManager. Each of the five trackers (bottle, diaper,
 * sleep, pump, breastfeed) gets a title, a "Last:" label, a summary and a tap target, and the
 * whole layout follows the system night mode. onEnabled, onDeleted and onDisabled keep the
 * flutter.firstLargeWidget flag in FlutterSharedPreferences in step with whether any instance
 * exists. onEnabled also raises flutter.firstTimeLargeWidgetUser on first use, and onUpdate reads
 * that flag to decide whether non-Plus users see the locked overlay.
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

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * HomeWidgetProvider passes widgetData into onUpdate as the SharedPreferences that the Flutter
 * side fills through the home_widget plugin; every value shown here comes from it or from
 * FlutterSharedPreferences.
 */
class FirstLargeWidgetProvider: HomeWidgetProvider() {
    /**
     * All preference reads and date parsing happen once, before the loop, so every widget id gets
     * identical content and only the RemoteViews object is rebuilt per id.
     */
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
        widgetData: SharedPreferences
    ) {
        // now is the reference point for the five age checks below. Each lastX is seeded with the
        // current time after now was taken, so when no usable timestamp is stored its age comes
        // out as zero or slightly negative and never crosses the 24-hour threshold.
        var now = Calendar.getInstance().time
        print(now)
        var lastBottle = Calendar.getInstance().time
        var lastDiaper = Calendar.getInstance().time
        var lastSleep = Calendar.getInstance().time
        var lastPump = Calendar.getInstance().time
        var lastBf = Calendar.getInstance().time


        //Condition for color change
        val mode = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        // Masking uiMode with UI_MODE_NIGHT_MASK leaves only the night bits, and only
        // UI_MODE_NIGHT_YES counts as dark, so NIGHT_NO and NIGHT_UNDEFINED both give the light
        // theme.
        val isDarkMode = mode == Configuration.UI_MODE_NIGHT_YES

//        Profile Data
        val profileName = widgetData.getString("_babyProfileName*firstProfile", "*Please close and reopen the app to fetch data!")
        // Missing ids and colors fall back to "-". A "-" profileId still ends up inside the
        // launch, add and upgrade URIs built below, and a "-" color falls through to the else
        // branch of the color switch.
        val profileId = widgetData.getString("_babyProfileId*firstProfile", "-")
        val profileColor = widgetData.getString("_babyProfileColor*firstProfile", "-")
        // A missing isPlus key reads as true, so without synced data the widget behaves as Plus:
        // the locked overlay stays hidden and lockedLayout gets the plain app launch.
        val isPlus = widgetData.getBoolean("isPlus*firstProfile", true)
        // Each *Deleted flag switches that tracker row to the not-found texts and an add-profile
        // tap target, and later hides that row's tile.
        val bottleDeleted = widgetData.getBoolean("_bottleTrackerDeleted", false)
        val diaperDeleted = widgetData.getBoolean("_diaperTrackerDeleted", false)
        val sleepDeleted = widgetData.getBoolean("_sleepTrackerDeleted", false)
        val pumpDeleted = widgetData.getBoolean("_pumpTrackerDeleted", false)
        val bfDeleted = widgetData.getBoolean("_bfTrackerDeleted", false)
        // Button ids are passed unchanged to WidgetUriHelper.launchUri together with profileId and
        // a tracker tag, both for the per-row log buttons and in the Plus branch of pendingIntent.
        val buttonSleep = widgetData.getString("_buttonId*firstProfileSleep", "-")
        val buttonBottle = widgetData.getString("_buttonId*firstProfileBottle", "-")
        val buttonPump = widgetData.getString("_buttonId*firstProfilePump", "-")
        val buttonBf = widgetData.getString("_buttonId*firstProfileBf", "-")
        val buttonDiaper = widgetData.getString("_buttonId*firstProfileDiaper", "-")
        // This is the store the Flutter shared_preferences plugin uses, where keys carry a
        // "flutter." prefix. Here it supplies the first-time flag written by onEnabled.
        val sharedPref = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

        // Both format flags default to false, which keeps the US-style 12-hour patterns.
        val is24h = widgetData.getBoolean("_timeFormat*is24Hours", false)
        val isEu = widgetData.getBoolean("_dateFormat*isEUDateFormat", false)
        // inputFormat reads stored timestamps in yyyy-MM-dd HH:mm:ss form. None of these
        // SimpleDateFormat instances set a locale or time zone, so parsing and formatting use the
        // device defaults.
        val inputFormat: DateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

        // locDate is shown for entries older than a day and locTime for newer ones. The flag
        // combinations pick: 24h with EU gives dd/MM, HH:mm and HH:mm; 24h alone gives MM/dd,
        // HH:mm and HH:mm; EU alone gives dd/MM, hh:mm a; neither keeps these defaults.
        var locDate: DateFormat = SimpleDateFormat("MM/dd, hh:mm a")
        var locTime: DateFormat = SimpleDateFormat("hh:mm a")
        if (is24h && isEu) {
            locDate = SimpleDateFormat("dd/MM, HH:mm")
            locTime = SimpleDateFormat("HH:mm")

        } else if (is24h && !isEu) {
            locDate = SimpleDateFormat("MM/dd, HH:mm")
            locTime = SimpleDateFormat("HH:mm")
        }else if (!is24h && isEu) {
            // In 12-hour EU mode only the date pattern changes, and locTime keeps hh:mm a from
            // above.
            locDate = SimpleDateFormat("dd/MM, hh:mm a")
        }

        // The date and time strings stay empty when the stored value is missing or a placeholder,
        // so a "Last:" label built from them shows nothing after the colon.
        var lastBottleDate = ""
        var lastBottleTime = ""
        val lastBottleDuration = widgetData.getString("_bottleDuration*firstProfileBottle", "-")
        // "-" is the getString default for a missing key, and the two all-zero date prefixes are
        // placeholders that are never parsed. Any other text that does not start in the inputFormat
        // pattern makes DateFormat.parse throw ParseException, which is not caught here.
        if(lastBottleDuration != null && lastBottleDuration != "-" && !lastBottleDuration.contains("0000-01-01") && !lastBottleDuration.contains("0000-00-00")) {
            lastBottle = inputFormat.parse(lastBottleDuration)
            // The same parsed instant is rendered with both patterns, and each row later picks one
            // by the entry's age.
            lastBottleDate = locDate.format(lastBottle)
            lastBottleTime = locTime.format(lastBottle)

        }

        // Diaper, sleep, pump and breastfeed repeat the bottle steps with their own keys. A
        // skipped block leaves that tracker's lastX at the time seeded at the top.
        var lastDiaperDate = ""
        var lastDiaperTime = ""
        val lastDiaperDuration = widgetData.getString("_diaperDuration*firstProfileDiaper", "-")
        if(lastDiaperDuration != null && lastDiaperDuration != "-" && !lastDiaperDuration.contains("0000-01-01") && !lastDiaperDuration.contains("0000-00-00"))  {
            lastDiaper = inputFormat.parse(lastDiaperDuration)
            lastDiaperDate = locDate.format(lastDiaper)
            lastDiaperTime = locTime.format(lastDiaper)
        }
        var lastSleepDate = ""
        var lastSleepTime = ""
        val lastSleepDuration = widgetData.getString("_sleepDuration*firstProfileSleep", "-")
        if(lastSleepDuration != null && lastSleepDuration != "-" && !lastSleepDuration.contains("0000-01-01") && !lastSleepDuration.contains("0000-00-00"))  {
            lastSleep = inputFormat.parse(lastSleepDuration)
            lastSleepDate = locDate.format(lastSleep)
            lastSleepTime = locTime.format(lastSleep)
        }
        var lastPumpDate = ""
        var lastPumpTime = ""
        val lastPumpDuration = widgetData.getString("_pumpDuration*firstProfilePump", "-")
        if(lastPumpDuration != null && lastPumpDuration != "-" && !lastPumpDuration.contains("0000-01-01") && !lastPumpDuration.contains("0000-00-00") ) {
            lastPump = inputFormat.parse(lastPumpDuration)
            lastPumpDate = locDate.format(lastPump)
            lastPumpTime = locTime.format(lastPump)
        }
        var lastBfDate = ""
        var lastBfTime = ""
        val lastBfDuration = widgetData.getString("_bfDuration*firstProfileBf", "-")
        if(lastBfDuration != null && lastBfDuration != "-" && !lastBfDuration.contains("0000-01-01") && !lastBfDuration.contains("0000-00-00")) {
            lastBf = inputFormat.parse(lastBfDuration)
            lastBfDate = locDate.format(lastBf)
            lastBfTime = locTime.format(lastBf)
        }
        // Ages are whole seconds: the millisecond difference divided by 1000 and truncated toward
        // zero. Example: a log 25 hours old gives 90000000 ms, so 90000 s, which is above the
        // 86400 s limit each row uses and selects locDate. A log 3 hours old gives 10800 s and
        // selects locTime.
        val diffTotalBottle: Long = (now.time - lastBottle.time) / 1000

        val diffTotalDiaper: Long = (now.time - lastDiaper.time) / 1000

        val diffTotalSleep: Long = (now.time - lastSleep.time) / 1000

        val diffTotalPump: Long = (now.time - lastPump.time) / 1000

        val diffTotalBf: Long = (now.time - lastBf.time) / 1000




        // These are the summary texts shown in each tracker row. "-" means nothing was stored,
        // which puts that row into its Ready state when the tracker is not deleted.
        val bottleAnalyzedData = widgetData.getString("_lastBottleLogValue*firstProfileBottle", "-")
        val diaperAnalyzedData = widgetData.getString("_lastDiaperLogValue*firstProfileDiaper", "-")
        val sleepAnalyzedData = widgetData.getString("_lastSleepLogValue*firstProfileSleep", "-")
        val pumpAnalyzedData = widgetData.getString("_lastPumpLogValue*firstProfilePump", "-")
        val bfAnalyzedData = widgetData.getString("_lastBfLogValue*firstProfileBf", "-")


        // Each id gets its own RemoteViews built from the same values, and updateAppWidget at the
        // end of the loop replaces whatever that instance showed before.
        for (appWidgetId in appWidgetIds) {
            // Inside apply, every call is recorded as an action on this RemoteViews and replayed
            // in order on the host, so when one view property is set twice, the later call wins.
            val views = RemoteViews(context.packageName, R.layout.large_widget_layout).apply {


                //Background color changes
                if(isDarkMode) {
                    // setInt invokes the named single-int view method by name, here swapping the
                    // background drawable of the whole layout.
                    setInt(R.id.largeLayout,"setBackgroundResource",R.drawable.rounded_layout_dark)
                    setImageViewResource(R.id.lockedImage, R.mipmap.large_widget_locked_dark)
                    // profileName is made visible only in this branch. In light mode it keeps
                    // whatever visibility the layout declares.
                    setViewVisibility(R.id.profileName, View.VISIBLE)
                } else if(!isDarkMode) {
                    setInt(R.id.largeLayout,"setBackgroundResource",R.drawable.rounded_layout_light)
                    setImageViewResource(R.id.lockedImage,R.mipmap.large_widget_locked)
                }

            //Profile Name
                val name = profileName!!
                // The placeholder is the getString default for a missing profile name, so this
                // comparison detects that no profile was stored and paints the text red. A real
                // name gets teal here, but the mode-specific text color set near the end of this
                // block replaces it.
                if(profileName == "*Please close and reopen the app to fetch data!") {
                    setTextColor(R.id.profileName, Color.RED)
                } else {
                    setTextColor(R.id.profileName, Color.rgb(34, 154, 152))
                }

//            Button Link
                val pendingIntent = if(isPlus) {
                   CustomHomeWidgetLaunchIntent.getActivity(context, MainActivity::class.java, WidgetUriHelper.launchUri(profileId, buttonBottle, "bottle"))
                   CustomHomeWidgetLaunchIntent.getActivity(context, MainActivity::class.java, WidgetUriHelper.launchUri(profileId, buttonDiaper, "diaper"))
                   CustomHomeWidgetLaunchIntent.getActivity(context, MainActivity::class.java, WidgetUriHelper.launchUri(profileId, buttonSleep, "sleep"))
                   CustomHomeWidgetLaunchIntent.getActivity(context, MainActivity::class.java, WidgetUriHelper.launchUri(profileId, buttonPump, "pump"))
                   CustomHomeWidgetLaunchIntent.getActivity(context, MainActivity::class.java, WidgetUriHelper.launchUri(profileId, buttonBf, "bf"))
                   CustomHomeWidgetLaunchIntent.getActivity(context, MainActivity::class.java )
                } else if(!isPlus && sharedPref.getBoolean("flutter.firstTimeLargeWidgetUser", false)) {
                   CustomHomeWidgetLaunchIntent.getActivity(context, MainActivity::class.java, Uri.parse("$profileId-upgradeToPlus"))
                   CustomHomeWidgetLaunchIntent.getActivity(context, MainActivity::class.java, Uri.parse("$profileId-upgradeToPlus"))
                   CustomHomeWidgetLaunchIntent.getActivity(context, MainActivity::class.java, Uri.parse("$profileId-upgradeToPlus"))
                   CustomHomeWidgetLaunchIntent.getActivity(context, MainActivity::class.java, Uri.parse("$profileId-upgradeToPlus"))
                   CustomHomeWidgetLaunchIntent.getActivity(context, MainActivity::class.java, Uri.parse("$profileId-upgradeToPlus"))
                   CustomHomeWidgetLaunchIntent.getActivity(context, MainActivity::class.java, Uri.parse("$profileId-upgradeToPlus"))
                } else {
                    CustomHomeWidgetLaunchIntent.getActivity(context, MainActivity::class.java )
                    CustomHomeWidgetLaunchIntent.getActivity(context, MainActivity::class.java )
                    CustomHomeWidgetLaunchIntent.getActivity(context, MainActivity::class.java )
                    CustomHomeWidgetLaunchIntent.getActivity(context, MainActivity::class.java )
                    CustomHomeWidgetLaunchIntent.getActivity(context, MainActivity::class.java )
                    CustomHomeWidgetLaunchIntent.getActivity(context, MainActivity::class.java )
                }

//            Color change
                when(profileColor) {
                    // No stored color: the circles keep the layout's background
                    null -> {}
                    "16" -> {
                        // Each stored code from "16" to "24" selects one circle drawable, applied
                        // to all five tracker circles.
                        setInt(R.id.bottleCircle,"setBackgroundResource",R.drawable.circle_powderblue)
                        setInt(R.id.diaperCircle,"setBackgroundResource",R.drawable.circle_powderblue)
                        setInt(R.id.sleepCircle,"setBackgroundResource",R.drawable.circle_powderblue)
                        setInt(R.id.pumpCircle,"setBackgroundResource",R.drawable.circle_powderblue)
                        setInt(R.id.breastfeedCircle,"setBackgroundResource",R.drawable.circle_powderblue)
                    }
                    "17" -> {
                        setInt(R.id.bottleCircle,"setBackgroundResource",R.drawable.circle_purpleshadows)
                        setInt(R.id.diaperCircle,"setBackgroundResource",R.drawable.circle_purpleshadows)
                        setInt(R.id.sleepCircle,"setBackgroundResource",R.drawable.circle_purpleshadows)
                        setInt(R.id.pumpCircle,"setBackgroundResource",R.drawable.circle_purpleshadows)
                        setInt(R.id.breastfeedCircle,"setBackgroundResource",R.drawable.circle_purpleshadows)
                    }
                    "18" -> {
                        setInt(R.id.bottleCircle,"setBackgroundResource",R.drawable.circle_bananamania)
                        setInt(R.id.diaperCircle,"setBackgroundResource",R.drawable.circle_bananamania)
                        setInt(R.id.sleepCircle,"setBackgroundResource",R.drawable.circle_bananamania)
                        setInt(R.id.pumpCircle,"setBackgroundResource",R.drawable.circle_bananamania)
                        setInt(R.id.breastfeedCircle,"setBackgroundResource",R.drawable.circle_bananamania)
                    }
                    "19" -> {
                        setInt(R.id.bottleCircle,"setBackgroundResource",R.drawable.circle_lavenderweb)
                        setInt(R.id.diaperCircle,"setBackgroundResource",R.drawable.circle_lavenderweb)
                        setInt(R.id.sleepCircle,"setBackgroundResource",R.drawable.circle_lavenderweb)
                        setInt(R.id.pumpCircle,"setBackgroundResource",R.drawable.circle_lavenderweb)
                        setInt(R.id.breastfeedCircle,"setBackgroundResource",R.drawable.circle_lavenderweb)
                    }
                    "20" -> {
                        setInt(R.id.bottleCircle,"setBackgroundResource",R.drawable.circle_melon)
                        setInt(R.id.diaperCircle,"setBackgroundResource",R.drawable.circle_melon)
                        setInt(R.id.sleepCircle,"setBackgroundResource",R.drawable.circle_melon)
                        setInt(R.id.pumpCircle,"setBackgroundResource",R.drawable.circle_melon)
                        setInt(R.id.breastfeedCircle,"setBackgroundResource",R.drawable.circle_melon)

                    }
                    "21" -> {
                        setInt(R.id.bottleCircle,"setBackgroundResource",R.drawable.circle_lightblue)
                        setInt(R.id.diaperCircle,"setBackgroundResource",R.drawable.circle_lightblue)
                        setInt(R.id.sleepCircle,"setBackgroundResource",R.drawable.circle_lightblue)
                        setInt(R.id.pumpCircle,"setBackgroundResource",R.drawable.circle_lightblue)
                        setInt(R.id.breastfeedCircle,"setBackgroundResource",R.drawable.circle_lightblue)

                    }
                    "22" -> {
                        setInt(R.id.bottleCircle,"setBackgroundResource",R.drawable.circle_pewterblue)
                        setInt(R.id.diaperCircle,"setBackgroundResource",R.drawable.circle_pewterblue)
                        setInt(R.id.sleepCircle,"setBackgroundResource",R.drawable.circle_pewterblue)
                        setInt(R.id.pumpCircle,"setBackgroundResource",R.drawable.circle_pewterblue)
                        setInt(R.id.breastfeedCircle,"setBackgroundResource",R.drawable.circle_pewterblue)

                    }
                    "23" -> {
                        setInt(R.id.bottleCircle,"setBackgroundResource",R.drawable.circle_lightapricot)
                        setInt(R.id.diaperCircle,"setBackgroundResource",R.drawable.circle_lightapricot)
                        setInt(R.id.sleepCircle,"setBackgroundResource",R.drawable.circle_lightapricot)
                        setInt(R.id.pumpCircle,"setBackgroundResource",R.drawable.circle_lightapricot)
                        setInt(R.id.breastfeedCircle,"setBackgroundResource",R.drawable.circle_lightapricot)

                    }
                    "24" -> {
                        setInt(R.id.bottleCircle,"setBackgroundResource",R.drawable.circle_thistle)
                        setInt(R.id.diaperCircle,"setBackgroundResource",R.drawable.circle_thistle)
                        setInt(R.id.sleepCircle,"setBackgroundResource",R.drawable.circle_thistle)
                        setInt(R.id.pumpCircle,"setBackgroundResource",R.drawable.circle_thistle)
                        setInt(R.id.breastfeedCircle,"setBackgroundResource",R.drawable.circle_thistle)
                    }
                    else -> {
                        // Any other non-null value, including the "-" default for a missing key,
                        // uses the same thistle drawable as "24".
                        setInt(R.id.bottleCircle,"setBackgroundResource",R.drawable.circle_thistle)
                        setInt(R.id.diaperCircle,"setBackgroundResource",R.drawable.circle_thistle)
                        setInt(R.id.sleepCircle,"setBackgroundResource",R.drawable.circle_thistle)
                        setInt(R.id.pumpCircle,"setBackgroundResource",R.drawable.circle_thistle)
                        setInt(R.id.breastfeedCircle,"setBackgroundResource",R.drawable.circle_thistle)
                    }
                }



//            Removing log buttons
                val bottleLogButton: PendingIntent
                // Each of these vals is assigned exactly once in its if/else below, which Kotlin's
                // definite-assignment check needs before the setOnClickPendingIntent calls read
                // them.
                val diaperLogButton: PendingIntent
                val sleepLogButton: PendingIntent
                val pumpLogButton: PendingIntent
                val breastfeedLogButton: PendingIntent
                // A deleted tracker shows its name with a not-found suffix, dashes, and an "Add
                // New Cub" button whose URI is "<profileId>-add". An active one shows its plain
                // name, clears both labels and logs through WidgetUriHelper.launchUri with its
                // button id. The tile section below overwrites these labels in both cases.
                if(bottleDeleted) {
                    setTextViewText(R.id.bottleActivityName, "Bottle (Activity is not found!)")
                    setTextViewText(R.id.bottleLast, "—")
                    setTextViewText(R.id.bottleAnalyzeText, "—")
                    setTextViewText(R.id.bottleLogText, "Add New Cub")
                    bottleLogButton =  CustomHomeWidgetLaunchIntent.getActivity(context, MainActivity::class.java, Uri.parse("$profileId-add"))
                } else {
                    setTextViewText(R.id.bottleActivityName, "Bottle")
                    setTextViewText(R.id.bottleLast, "")
                    setTextViewText(R.id.bottleAnalyzeText, "")
                    setTextViewText(R.id.bottleLogText, "Log Bottle")
                    bottleLogButton = CustomHomeWidgetLaunchIntent.getActivity(context, MainActivity::class.java, WidgetUriHelper.launchUri(profileId, buttonBottle, "bottle"))
                }

                if(diaperDeleted) {
                    setTextViewText(R.id.diaperActivityName, "Diaper (Activity is not found!)")
                    setTextViewText(R.id.diaperLast, "—")
                    setTextViewText(R.id.diaperAnalyzeText, "—")
                    setTextViewText(R.id.diaperLogText, "Add New Cub")
                    diaperLogButton = CustomHomeWidgetLaunchIntent.getActivity(context, MainActivity::class.java, Uri.parse("$profileId-add"))
                } else {
                    setTextViewText(R.id.diaperActivityName, "Diaper")
                    setTextViewText(R.id.diaperLast,  "")
                    setTextViewText(R.id.diaperAnalyzeText, "")
                    setTextViewText(R.id.diaperLogText, "Log Diaper")
                    diaperLogButton = CustomHomeWidgetLaunchIntent.getActivity(context, MainActivity::class.java, WidgetUriHelper.launchUri(profileId, buttonDiaper, "diaper"))
                }

                if(sleepDeleted) {
                    setTextViewText(R.id.sleepActivityName, "Sleep (Activity is not found!)")
                    setTextViewText(R.id.sleepLast, "—")
                    setTextViewText(R.id.sleepAnalyzeText, "—")
                    setTextViewText(R.id.sleepLogText, "Add New Cub")
                    sleepLogButton = CustomHomeWidgetLaunchIntent.getActivity(context, MainActivity::class.java, Uri.parse("$profileId-add"))
                } else {
                    setTextViewText(R.id.sleepActivityName, "Sleep")
                    setTextViewText(R.id.sleepLast, "")
                    setTextViewText(R.id.sleepAnalyzeText, "")
                    setTextViewText(R.id.sleepLogText, "Log Sleep")
                    sleepLogButton = CustomHomeWidgetLaunchIntent.getActivity(context, MainActivity::class.java, WidgetUriHelper.launchUri(profileId, buttonSleep, "sleep"))
                }

                if(pumpDeleted) {
                    setTextViewText(R.id.pumpActivityName, "Pump (Activity is not found!)")
                    setTextViewText(R.id.pumpLast, "—")
                    setTextViewText(R.id.pumpAnalyzeText, "—")
                    setTextViewText(R.id.pumpLogText, "Add New Cub")
                    pumpLogButton = CustomHomeWidgetLaunchIntent.getActivity(context, MainActivity::class.java, Uri.parse("$profileId-add"))
                } else {
                    setTextViewText(R.id.pumpActivityName, "Pump")
                    setTextViewText(R.id.pumpLast, "")
                    setTextViewText(R.id.pumpAnalyzeText, "")
                    setTextViewText(R.id.pumpLogText, "Log Pump")
                    pumpLogButton = CustomHomeWidgetLaunchIntent.getActivity(context, MainActivity::class.java, WidgetUriHelper.launchUri(profileId, buttonPump, "pump"))
                }

                if(bfDeleted) {
                    setTextViewText(R.id.breastfeedActivityName, "Breastfeed (Activity is not found!)")
                    setTextViewText(R.id.breastfeedLast, "—")
                    setTextViewText(R.id.breastfeedAnalyzeText, "—")
                    setTextViewText(R.id.breastfeedLogText, "Add New Cub")
                    breastfeedLogButton = CustomHomeWidgetLaunchIntent.getActivity(context, MainActivity::class.java, Uri.parse("$profileId-add"))
                } else {
                    setTextViewText(R.id.breastfeedActivityName, "Breastfeed")
                    setTextViewText(R.id.breastfeedLast, "")
                    setTextViewText(R.id.breastfeedAnalyzeText, "")
                    setTextViewText(R.id.breastfeedLogText, "Log Breastfeed")
                    breastfeedLogButton = CustomHomeWidgetLaunchIntent.getActivity(context, MainActivity::class.java, WidgetUriHelper.launchUri(profileId, buttonBf, "bf"))
                }

//                Button Links
                setOnClickPendingIntent(R.id.bottleButtonLayout, bottleLogButton)
                // Every row's button layout takes the PendingIntent chosen above, so a deleted row
                // opens the add flow and an active row opens its own log flow.
                setOnClickPendingIntent(R.id.diaperButtonLayout, diaperLogButton)
                setOnClickPendingIntent(R.id.sleepButtonLayout, sleepLogButton)
                setOnClickPendingIntent(R.id.pumpButtonLayout, pumpLogButton)
                setOnClickPendingIntent(R.id.breastfeedButtonLayout, breastfeedLogButton)

                // lockedLayout takes pendingIntent, and it only receives taps while the overlay is
                // visible, which is decided at the end of this block.
                setOnClickPendingIntent(R.id.lockedLayout, pendingIntent)

                // The name text is set only here and is never replaced, so the placeholder message
                // itself appears as the name when no profile is stored.
                setTextViewText(R.id.profileName, name)

//                Bottle
                if (bottleAnalyzedData != "-" && !bottleDeleted) {
                    // Reached only with a stored summary and an active tracker. With the 24-hour
                    // EU flags, an entry 90000 s old shows "Last: " plus a dd/MM, HH:mm value, and
                    // one 10800 s old shows "Last: " plus an HH:mm value. Exactly 86400 s still
                    // counts as recent because the check is strictly greater.
                    setViewVisibility(R.id.bottleTile, View.VISIBLE)
                    if(diffTotalBottle > 86400) {
                        setTextViewText(R.id.bottleLast, "Last: $lastBottleDate")
                    } else {
                        setTextViewText(R.id.bottleLast, "Last: $lastBottleTime")
                    }
                    setTextViewText(R.id.bottleAnalyzeText, bottleAnalyzedData.toString())
                } else {
                    // For a deleted tracker, the earlier dashes are replaced by plain hyphens and
                    // the tile is removed with GONE. A tracker with no summary keeps its tile,
                    // shows the "-" summary and the label Ready.
                    if(bottleDeleted) {
                        setTextViewText(R.id.bottleAnalyzeText, "-")
                        setTextViewText(R.id.bottleLast, "-")
                        setViewVisibility(R.id.bottleTile, View.GONE)
                    } else {
                        setTextViewText(R.id.bottleAnalyzeText, bottleAnalyzedData.toString())
                        setTextViewText(R.id.bottleLast, "Ready")
                        setViewVisibility(R.id.bottleTile, View.VISIBLE)
                    }
                }

//                Diaper
                if (diaperAnalyzedData != "-" && !diaperDeleted) {
                    // Diaper, sleep, pump and breastfeed tiles follow the bottle rules. Only the
                    // position of the visibility call differs, which does not change the result
                    // because the calls target different views.
                    setViewVisibility(R.id.diaperTile, View.VISIBLE)
                    if(diffTotalDiaper > 86400) {
                        setTextViewText(R.id.diaperLast,"Last: $lastDiaperDate")
                    } else {
                        setTextViewText(R.id.diaperLast,"Last: $lastDiaperTime")
                    }
                    setTextViewText(R.id.diaperAnalyzeText, diaperAnalyzedData.toString())
                } else {
                    if(diaperDeleted) {
                        setTextViewText(R.id.diaperAnalyzeText, "-")
                        setTextViewText(R.id.diaperLast, "-")
                        setViewVisibility(R.id.diaperTile, View.GONE)
                    } else {
                        setTextViewText(R.id.diaperAnalyzeText, diaperAnalyzedData.toString())
                        setTextViewText(R.id.diaperLast, "Ready")
                        setViewVisibility(R.id.diaperTile, View.VISIBLE)
                    }
                }

//                Sleep
                if (sleepAnalyzedData != "-" && !sleepDeleted) {
                    setViewVisibility(R.id.sleepTile, View.VISIBLE)
                    if(diffTotalSleep > 86400) {
                        setTextViewText(R.id.sleepLast,"Last: $lastSleepDate")
                    } else {
                        setTextViewText(R.id.sleepLast,"Last: $lastSleepTime")
                    }
                    setTextViewText(R.id.sleepAnalyzeText, sleepAnalyzedData.toString())
                } else {
                    if(sleepDeleted) {
                        setTextViewText(R.id.sleepAnalyzeText, "-")
                        setTextViewText(R.id.sleepLast, "-")
                        setViewVisibility(R.id.sleepTile, View.GONE)
                    } else {
                        setTextViewText(R.id.sleepAnalyzeText, sleepAnalyzedData.toString())
                        setTextViewText(R.id.sleepLast, "Ready")
                        setViewVisibility(R.id.sleepTile, View.VISIBLE)
                    }
                }

//                Pump
                if (pumpAnalyzedData != "-" && !pumpDeleted) {
                    if(diffTotalPump > 86400) {
                        setTextViewText(R.id.pumpLast,"Last: $lastPumpDate")
                    } else {
                        setTextViewText(R.id.pumpLast,"Last: $lastPumpTime")
                    }
                    setViewVisibility(R.id.pumpTile, View.VISIBLE)
                    setTextViewText(R.id.pumpAnalyzeText, pumpAnalyzedData.toString())
                } else {
                    if(pumpDeleted) {
                        setTextViewText(R.id.pumpAnalyzeText, "-")
                        setTextViewText(R.id.pumpLast, "-")
                        setViewVisibility(R.id.pumpTile, View.GONE)
                    } else {
                        setTextViewText(R.id.pumpAnalyzeText, pumpAnalyzedData.toString())
                        setTextViewText(R.id.pumpLast, "Ready")
                        setViewVisibility(R.id.pumpTile, View.VISIBLE)
                    }
                }

//                Breastfeed
                if (bfAnalyzedData != "-" && !bfDeleted) {
                    if(diffTotalBf > 86400) {
                        setTextViewText(R.id.breastfeedLast,"Last: $lastBfDate")
                    } else {
                        setTextViewText(R.id.breastfeedLast,"Last: $lastBfTime")
                    }
                    setTextViewText(R.id.breastfeedAnalyzeText, bfAnalyzedData.toString())
                    setViewVisibility(R.id.breastfeedTile, View.VISIBLE)
                } else {
                    if(bfDeleted) {
                        setTextViewText(R.id.breastfeedAnalyzeText, "-")
                        setTextViewText(R.id.breastfeedLast, "-")
                        setViewVisibility(R.id.breastfeedTile, View.GONE)
                    } else {
                        setTextViewText(R.id.breastfeedAnalyzeText, bfAnalyzedData.toString())
                        setTextViewText(R.id.breastfeedLast, "Ready")
                        setViewVisibility(R.id.breastfeedTile, View.VISIBLE)
                    }
                }







                // Text colors, dividers and button backgrounds are set after the tile texts and
                // depend only on the night-mode check: white on dark, #121344 on light. The
                // profile name is skipped when it is the placeholder, so it keeps the red set
                // earlier.
                if(isDarkMode) {
                    setTextColor(R.id.bottleLast, Color.parseColor("#ffffff"))
                    setTextColor(R.id.bottleAnalyzeText, Color.parseColor("#ffffff"))
                    setTextColor(R.id.diaperLast, Color.parseColor("#ffffff"))
                    setTextColor(R.id.diaperAnalyzeText, Color.parseColor("#ffffff"))
                    setTextColor(R.id.sleepLast, Color.parseColor("#ffffff"))
                    setTextColor(R.id.sleepAnalyzeText, Color.parseColor("#ffffff"))
                    setTextColor(R.id.pumpLast, Color.parseColor("#ffffff"))
                    setTextColor(R.id.pumpAnalyzeText, Color.parseColor("#ffffff"))
                    setTextColor(R.id.breastfeedLast, Color.parseColor("#ffffff"))
                    setTextColor(R.id.breastfeedAnalyzeText, Color.parseColor("#ffffff"))
                    if (profileName != "*Please close and reopen the app to fetch data!") setTextColor(R.id.profileName, Color.parseColor("#ffffff"))
                    // Four dividers and five button layouts switch to their dark drawables, and
                    // the else branch mirrors this with the light ones.
                    setInt(R.id.divider1,"setBackgroundResource", R.drawable.divider_for_dark)
                    setInt(R.id.divider2,"setBackgroundResource", R.drawable.divider_for_dark)
                    setInt(R.id.divider3,"setBackgroundResource", R.drawable.divider_for_dark)
                    setInt(R.id.divider4,"setBackgroundResource", R.drawable.divider_for_dark)
                    setInt(R.id.bottleButtonLayout,"setBackgroundResource", R.drawable.button_background_dark)
                    setInt(R.id.diaperButtonLayout,"setBackgroundResource", R.drawable.button_background_dark)
                    setInt(R.id.sleepButtonLayout,"setBackgroundResource", R.drawable.button_background_dark)
                    setInt(R.id.pumpButtonLayout,"setBackgroundResource", R.drawable.button_background_dark)
                    setInt(R.id.breastfeedButtonLayout,"setBackgroundResource", R.drawable.button_background_dark)

                } else {
                    setTextColor(R.id.bottleLast, Color.parseColor("#121344"))
                    setTextColor(R.id.bottleAnalyzeText, Color.parseColor("#121344"))
                    setTextColor(R.id.diaperLast, Color.parseColor("#121344"))
                    setTextColor(R.id.diaperAnalyzeText, Color.parseColor("#121344"))
                    setTextColor(R.id.sleepLast, Color.parseColor("#121344"))
                    setTextColor(R.id.sleepAnalyzeText, Color.parseColor("#121344"))
                    setTextColor(R.id.pumpLast, Color.parseColor("#121344"))
                    setTextColor(R.id.pumpAnalyzeText, Color.parseColor("#121344"))
                    setTextColor(R.id.breastfeedLast, Color.parseColor("#121344"))
                    setTextColor(R.id.breastfeedAnalyzeText, Color.parseColor("#121344"))
                    if (profileName != "*Please close and reopen the app to fetch data!") setTextColor(R.id.profileName, Color.parseColor("#121344"))
                    setInt(R.id.divider1,"setBackgroundResource", R.drawable.divider_for_light)
                    setInt(R.id.divider2,"setBackgroundResource", R.drawable.divider_for_light)
                    setInt(R.id.divider3,"setBackgroundResource", R.drawable.divider_for_light)
                    setInt(R.id.divider4,"setBackgroundResource", R.drawable.divider_for_light)
                    setInt(R.id.bottleButtonLayout,"setBackgroundResource", R.drawable.button_background_light)
                    setInt(R.id.diaperButtonLayout,"setBackgroundResource", R.drawable.button_background_light)
                    setInt(R.id.sleepButtonLayout,"setBackgroundResource", R.drawable.button_background_light)
                    setInt(R.id.pumpButtonLayout,"setBackgroundResource", R.drawable.button_background_light)
                    setInt(R.id.breastfeedButtonLayout,"setBackgroundResource", R.drawable.button_background_light)
                }










                // The locked overlay is shown only to non-Plus users whose first-time flag, set by
                // onEnabled, is true. In every other case it is GONE, so its tap target is
                // inactive.
                if (!isPlus  && sharedPref.getBoolean("flutter.firstTimeLargeWidgetUser", false)) {
                    setViewVisibility(R.id.lockedLayout, View.VISIBLE)
                } else {
                    setViewVisibility(R.id.lockedLayout, View.GONE)
                }
            }
            // Pushes the finished views to this id, so each instance of this provider receives the
            // same content.
            appWidgetManager.updateAppWidget(appWidgetId, views)

        }
    }
    /**
     * The framework calls this when the last instance of this provider is removed, and it marks
     * the widget as inactive in the Flutter store.
     */
    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        setWidgetActive(false,context)
        context.stopService(Intent(context, FirstLargeWidgetProvider::class.java))
    }

    /**
     * The framework calls this for every removed instance, not only the last one. The active flag
     * is therefore written false only when no other instance of this provider remains on screen.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        setWidgetActive(AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, FirstLargeWidgetProvider::class.java)).isNotEmpty(),context)
        context.stopService(Intent(context, FirstLargeWidgetProvider::class.java))
    }

    /**
     * The framework calls this when the first instance of this provider is placed. The first-time
     * flag is raised only while hasUsedLargeWidgetBefore is still false, so this method sets it at
     * most once for a given preference store; afterwards it only marks the widget active.
     */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        val sharedPref = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        val hasUsedBefore = sharedPref.getBoolean("flutter.hasUsedLargeWidgetBefore", false)
        if (!hasUsedBefore) {
            // Each edit() opens its own editor and apply() commits it asynchronously, so the two
            // keys are saved as two separate writes, first-time flag first.
            sharedPref.edit().putBoolean("flutter.firstTimeLargeWidgetUser", true).apply()
            sharedPref.edit().putBoolean("flutter.hasUsedLargeWidgetBefore", true).apply()
        }
        setWidgetActive(true, context)
        context.startService(Intent(context, FirstLargeWidgetProvider::class.java))
    }

    /**
     * Stores the flag under flutter.firstLargeWidget, which shared_preferences exposes to Flutter
     * as firstLargeWidget. onEnabled passes true, onDisabled false, and onDeleted whether any
     * instance of this provider remains.
     */
    private fun setWidgetActive(active: Boolean, context: Context) {
        val sharedPref = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        sharedPref.edit().putBoolean("flutter.firstLargeWidget", active).apply()
    }
}
