/*
 * Renders the routines home-screen widget from values the Flutter side stores through home_widget:
 * a profile name, a profile id, a Plus flag, and file paths to a routines image and a theme
 * override. onUpdate reads these once and then builds the same RemoteViews for every widget id.
 * The enable, delete and disable callbacks keep "flutter."-prefixed flags in
 * FlutterSharedPreferences, the naming the Flutter shared_preferences plugin uses, so Dart code
 * can read them. The first-time flag, set only in onEnabled, is what later turns on the lock
 * overlay and the upgrade link for non-Plus users.
 */
package com.melsato.button

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Bitmap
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

class FirstRoutinesWidgetProvider : HomeWidgetProvider() {

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
        widgetData: SharedPreferences
    ) {
        val mode = context.resources.configuration.uiMode
        // Night bits of uiMode; this is the fallback when the theme file is missing, unreadable or
        // holds any other text.
        val isDarkThemeOn = mode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        // The fallback text doubles as a marker: the name is compared to this exact string below
        // to colour it red, so both literals must change together.
        val profileName = widgetData.getString("profileName", "*Please close and reopen the app to fetch data!")
        val babyProfileId = widgetData.getString("_babyProfileId*firstProfileRoutines", "-")
        val isPlusUser = widgetData.getBoolean("isPlus*firstProfileRoutines", true)
        val filePath = widgetData.getString("routinesPath", "")
        val themePath = widgetData.getString("routinesThemePath", "")
        // With the "" default, File("") does not exist, so the header stays visible and no image
        // is set.
        val imageFile = File(filePath!!)
        val sharedPreferences = context.getSharedPreferences("FlutterSharedPreferences",Context.MODE_PRIVATE)
        var isDarkMode = isDarkThemeOn
        if (themePath != "") {
            // Any IOException from reading the file is swallowed, leaving isDarkMode at the system
            // value.
            try {
                val themeFile = File(themePath)
                if (themeFile.exists()) {
                    // The theme file holds "dark" or "light" and overrides the system setting
                    val themeText = FileInputStream(themeFile).use { it.readBytes() }.toString(Charset.defaultCharset())
                    // Exact match only: text with a trailing newline or different case matches
                    // neither branch and keeps the system setting.
                    if (themeText == "dark"){
                        isDarkMode = true
                    } else if (themeText == "light"){
                        isDarkMode = false
                    }
                }
            } catch(e: IOException) {

            }
        }



        // Nothing inside the loop depends on widgetId except the final update call, so every
        // instance shows the same content.
        for (widgetId in appWidgetIds) {
            val views = RemoteViews(context.packageName, R.layout.routines_widget_layout).apply {
                if (isDarkMode) {
                    setInt(R.id.routines_Layout, "setBackgroundResource", R.drawable.rounded_layout_dark)
                    setImageViewResource(R.id.lockedImage, R.mipmap.daily_patterns_widget_locked_dark)
                    setTextColor(R.id.profileName, Color.parseColor("#ffffff"))
                } else if (!isDarkMode) {
                    setInt(R.id.routines_Layout, "setBackgroundResource", R.drawable.rounded_layout_light)
                    setImageViewResource(R.id.lockedImage, R.mipmap.daily_patterns_widget_locked)
                }

                val counterValue = profileName!!
                if (profileName == "*Please close and reopen the app to fetch data!"){
                    setTextColor(R.id.profileName,Color.RED)
                } else {
                    setTextColor(R.id.profileName,Color.rgb(34, 154, 152))
                }

                // When the file exists it replaces the header; decodeFile returns null for an
                // undecodable file, which leaves the image view empty while the header is still
                // hidden.
                if (imageFile.exists()) {
                    val bitmap: Bitmap? = BitmapFactory.decodeFile(imageFile.path)
                    setViewVisibility(R.id.header, View.GONE)
                    setImageViewBitmap(R.id.routines_image, bitmap)

                } else {
                    setViewVisibility(R.id.header, View.VISIBLE)
                }



                // Plus users open the profile's routines screen, e.g. id "abc" gives the URI
                // "abc-routines"; non-Plus users holding the first-time flag get
                // "abc-upgradeToPlus"; everyone else gets a launch with no URI.
                val pendingIntent = if (isPlusUser){
                    CustomHomeWidgetLaunchIntent.getActivity(
                        context,
                        MainActivity::class.java,
                        Uri.parse(babyProfileId.toString()+"-routines")
                    )
                } else if (!isPlusUser && sharedPreferences.getBoolean("flutter.firstTimeRoutinesWidgetUser",false)) {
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
                setOnClickPendingIntent(R.id.widget_root, pendingIntent)
                setTextViewText(R.id.profileName, counterValue)
                // Same condition as the upgrade branch above, so the lock overlay shows exactly
                // when a tap leads to the upgrade screen.
                if (!isPlusUser && sharedPreferences.getBoolean("flutter.firstTimeRoutinesWidgetUser",false)) {
                    setViewVisibility(R.id.lockedLayout, View.VISIBLE)
                } else {
                    setViewVisibility(R.id.lockedLayout, View.GONE)
                }
                
            }

            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(widgetId, views)
        }
    }
    override fun onDisabled(context: Context) {
        super.onDisabled(context)

        // Runs once the last instance is gone, so the active flag read by the Flutter side becomes
        // false.
        setWidgetActive(false, context)
        val serviceIntent = Intent(context, FirstRoutinesWidgetProvider::class.java);
        context.stopService(serviceIntent);
    }

    /**
     * Marks the widget inactive when a deletion leaves no instance on screen.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        setWidgetActive(AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, FirstRoutinesWidgetProvider::class.java)).isNotEmpty(), context)
        val serviceIntent = Intent(context, FirstRoutinesWidgetProvider::class.java);
        context.stopService(serviceIntent);
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        val sharedPreferences = context.getSharedPreferences("FlutterSharedPreferences",Context.MODE_PRIVATE);
        // The first-time flag is set only on the very first enable; hasUsedRoutinesWidgetBefore
        // stops later re-adds from setting it again, and nothing in this class clears it.
        if (!sharedPreferences.getBoolean("flutter.hasUsedRoutinesWidgetBefore",false)) {
            sharedPreferences.edit().putBoolean("flutter.firstTimeRoutinesWidgetUser",true).apply();
            sharedPreferences.edit().putBoolean("flutter.hasUsedRoutinesWidgetBefore",true).apply();
        }
        setWidgetActive(true, context)
        val serviceIntent = Intent(context, FirstRoutinesWidgetProvider::class.java);
        context.startService(serviceIntent);
    }
    /**
     * Writes "flutter.firstRoutinesWidget", following the plugin's "flutter." key prefix so the
     * Dart side can read whether a routines widget is on screen.
     */
    private fun setWidgetActive(isActive: Boolean, context: Context) {

        val sharedPreferences = context.getSharedPreferences("FlutterSharedPreferences",Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean("flutter.firstRoutinesWidget", isActive).apply();
    }
}
