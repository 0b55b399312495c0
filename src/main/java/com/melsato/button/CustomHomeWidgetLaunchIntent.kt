/*
 * Builds the PendingIntent a home-screen widget uses to open an activity, tagging the intent with
 * a fixed launch action and an optional data URI. FirstBfWidgetProvider calls it for each tap
 * target it sets up.
 */
package com.melsato.button

import android.app.Activity
import android.app.ActivityOptions
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build

object CustomHomeWidgetLaunchIntent {
    const val HOME_WIDGET_LAUNCH_ACTION = "es.antonborri.home_widget.action.LAUNCH"

    fun <T : Activity> getActivity(
        context: Context,
        activityClass: Class<T>,
        uri: Uri? = null
    ): PendingIntent {
        val intent = Intent(context, activityClass).apply {
            data = uri
            action = HOME_WIDGET_LAUNCH_ACTION
        }

        // FLAG_IMMUTABLE stops the launcher from filling in the intent. Request code 0 means
        // intents that are equal on action, data and class share one PendingIntent, which
        // FLAG_UPDATE_CURRENT refreshes, while a different URI gives a separate one.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Android 13 ve altı → options parametresi olmadan
            return PendingIntent.getActivity(context, 0, intent, flags)
        }

        // Android 14 ve üstü → ActivityOptions bundle ile
        val options = ActivityOptions.makeBasic().toBundle()
        return PendingIntent.getActivity(context, 0, intent, flags, options)
    }
}
