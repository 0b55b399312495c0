/*
 * Shows the daily totals widget for the first baby profile as a bitmap loaded from a file path
 * stored in the widget data, along with the profile name, a tap action and a locked overlay.
 * onUpdate first settles dark or light mode, letting a theme file override the system night mode.
 * It then builds the same RemoteViews for every widget id. The lifecycle callbacks follow the
 * bottle widget's pattern with their own keys: setWidgetActive writes
 * flutter.firstDailyTotalsWidget, and onEnabled sets the one-time first-use flag that gates the
 * locked overlay and the upgrade link.
 */
package com.melsato.button

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.RemoteViews

import es.antonborri.home_widget.HomeWidgetProvider

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.nio.charset.Charset

class FirstDailyTotalsWidgetProvider : HomeWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray, widgetData: SharedPreferences) {
        val nightMode: Int = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        var darkMode = nightMode == Configuration.UI_MODE_NIGHT_YES
        // The default is a prompt shown when no name has been written yet; the color check below
        // compares against this exact text.
        var profileText = widgetData.getString("profileName", "*Please close and reopen the app to fetch data!")
        var profileId = widgetData.getString("_babyProfileId*firstProfileDailyTotals", "-")
        var isPlus = widgetData.getBoolean("isPlus*firstProfileDailyTotals", true)
        // Both values are file paths; when a file does not exist its effect is skipped below.
        var endPath = widgetData.getString("dailyTotalsPath", "")
        var themePath = widgetData.getString("dailyTotalsTheme", "")
        var endPathFile = File(endPath)
        val sharedPrefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)


        // themePath names a text file whose whole content overrides the system night mode.
        // Only exactly "dark" or "light" count; "dark" followed by a newline leaves the system
        // mode in force.
        if (themePath != ""){
            try {
                val themeFile = File(themePath)
                if (themeFile.exists()) {
                    // Decodes the bytes with the platform default charset before the exact
                    // comparison.
                    val themeText = FileInputStream(themeFile).use { it.readBytes() }.toString(Charset.defaultCharset())
                    when (themeText) {
                        "dark" -> darkMode = true
                        "light" -> darkMode = false
                    }
                }
            }catch (e : IOException){
                // Unreadable theme file: keep the system night mode
            }

        }

            // Theme and profile values are settled once above, but the bitmap is decoded again for
            // each widget id.
            for (appWidgetId in appWidgetIds) {
                val views = RemoteViews(context.packageName, R.layout.daily_totals_widget_layout).apply {
                    if (darkMode){
                        setInt(R.id.daily_totals_Layout, "setBackgroundResource",R.drawable.rounded_layout_dark)
                        setImageViewResource(R.id.lockedImage,R.mipmap.daily_total_widget_locked_dark)
                        setTextColor(R.id.profileName, Color.parseColor("#ffffff"))
                    }else if (!darkMode){
                        setInt(R.id.daily_totals_Layout,"setBackgroundResource",R.drawable.rounded_layout_light)
                        setImageViewResource(R.id.lockedImage,R.mipmap.daily_total_widget_locked)
                    }
                    val profFormatted = "$profileText"

                    // Red marks the fallback prompt; a real name gets the teal rgb(34, 154, 152).
                    if (profileText == "*Please close and reopen the app to fetch data!"){
                        setTextColor(R.id.profileName, Color.RED)
                    }else{
                        setTextColor(R.id.profileName, Color.rgb(34, 154, 152))
                    }
                    // When the image file is missing, the image view is not set and keeps the
                    // layout's content.
                    if (endPathFile.exists()) {
                        val bitmap = BitmapFactory.decodeFile(endPathFile.path)
                        setImageViewBitmap(R.id.daily_totals_image, bitmap)
                    }
                    val pendingIntent: PendingIntent
                    // Plus opens "<profileId>-dailyTotals", non-Plus first-time users get the
                    // upgrade URI, and all others get a plain launch.
                    if (isPlus){
                        pendingIntent = CustomHomeWidgetLaunchIntent.getActivity(
                            context,
                            MainActivity::class.java,
                            Uri.parse(profileId+"-dailyTotals")
                        )
                    }else if (!isPlus && sharedPrefs.getBoolean("flutter.firstTimeDailyTotalsWidgetUser", false)){
                        pendingIntent = CustomHomeWidgetLaunchIntent.getActivity(
                            context,
                            MainActivity::class.java,
                            Uri.parse(profileId + "-upgradeToPlus")
                        )
                    }else{
                        pendingIntent = CustomHomeWidgetLaunchIntent.getActivity(
                            context,
                            MainActivity::class.java
                        )
                    }

                    setOnClickPendingIntent(R.id.widget_root,pendingIntent)
                    setTextViewText(R.id.profileName, profFormatted)
                    // Mirrors the upgrade condition above, so the overlay and the upgrade tap
                    // always go together.
                    if (!isPlus && sharedPrefs.getBoolean("flutter.firstTimeDailyTotalsWidgetUser", false)){
                        setViewVisibility(R.id.lockedLayout,View.VISIBLE)
                    }
                    else{
                        setViewVisibility(R.id.lockedLayout,View.GONE)
                    }


                }
                appWidgetManager.updateAppWidget(appWidgetId, views)
            }

    }
    /**
     * Runs after the last instance is removed and clears the active flag.
     */
    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        setWidgetActive(false,context)
        val intent = Intent(context, FirstDailyTotalsWidgetProvider::class.java)
        context.stopService(intent)
    }
    override fun onDeleted(context: Context, appWidgetIds: IntArray){
        super.onDeleted(context, appWidgetIds)
        setWidgetActive(AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, FirstDailyTotalsWidgetProvider::class.java)).isNotEmpty(),context)

        val intent = Intent(context, FirstDailyTotalsWidgetProvider::class.java)
        context.stopService(intent)
    }
    /**
     * The first enable ever sets the first-time flag once; later enables skip it because the
     * hasUsed flag stays true.
     */
    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        val sharedPrefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        if (!sharedPrefs.getBoolean("flutter.hasUsedDailyTotalsWidgetBefore", false)){
            sharedPrefs.edit().putBoolean("flutter.firstTimeDailyTotalsWidgetUser", true).apply()
            sharedPrefs.edit().putBoolean("flutter.hasUsedDailyTotalsWidgetBefore", true).apply()
        }
        setWidgetActive(true,context)

        val intent = Intent(context, FirstDailyTotalsWidgetProvider::class.java)
        context.startService(intent)
    }
    /**
     * Sole writer of flutter.firstDailyTotalsWidget in this provider; apply() changes the
     * in-memory value immediately and saves to disk in the background.
     */
    private fun setWidgetActive(state: Boolean, context: Context){
        val sharedPrefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        sharedPrefs.edit().putBoolean("flutter.firstDailyTotalsWidget", state).apply()
    }
}
