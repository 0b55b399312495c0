package com.melsato.button

import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.ryanheise.audioservice.AudioServicePlugin
import es.antonborri.home_widget.HomeWidgetProvider
import io.flutter.plugin.common.BinaryMessenger
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// The host and the Dart side as the tests play them: the launcher, the stand-in engine's channels,
// the home screen's widgets and the views that a person sees.

val context: Application get() = RuntimeEnvironment.getApplication()

fun launch(): MainActivity = Robolectric.buildActivity(
    MainActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
).setup().get()

val dart: BinaryMessenger get() = AudioServicePlugin.getFlutterEngine(context).dartExecutor

fun listen(channel: String): MutableList<Any?> = mutableListOf<Any?>().also { events -> dart.listen(channel) { events.add(it) } }

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun text(view: View, id: Int): String = view.findViewById<TextView>(id)!!.text.toString()

fun visible(view: View, id: Int): Boolean = view.findViewById<View>(id)!!.visibility == View.VISIBLE

fun tap(view: View, id: Int) {
    view.findViewById<View>(id)!!.performClick()
    idle()
}

/** Taps a widget view and returns the data of the activity intent that the tap starts. */
fun tapUri(view: View, id: Int): Uri? {
    tap(view, id)
    return shadowOf(context).nextStartedActivity.data
}

fun backgroundColor(view: View, id: Int) = (view.findViewById<View>(id)!!.background as GradientDrawable).color!!.defaultColor

fun imageColor(view: View, id: Int) = (view.findViewById<ImageView>(id)!!.drawable as GradientDrawable).color!!.defaultColor

/** Saves widget data as the Dart side's saveWidgetData does: booleans as booleans, the rest as strings. */
fun saveWidgetData(vararg values: Pair<String, Any>) {
    val editor = context.getSharedPreferences(HomeWidgetProvider.PREFERENCES, Context.MODE_PRIVATE).edit()
    for ((key, value) in values) if (value is Boolean) editor.putBoolean(key, value) else editor.putString(key, value as String)
    editor.commit()
}

fun flutterPrefs() = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

val widgets get() = shadowOf(AppWidgetManager.getInstance(context))

/** Places one widget of the provider as a home screen does and returns its view. */
fun place(provider: Class<out AppWidgetProvider>, layout: Int): View = widgets.getViewFor(widgets.createWidget(provider, layout))

/**
 * Delivers a widget broadcast (update, enabled, deleted, disabled) to the provider, as Android's
 * explicit broadcast does; Robolectric would hand it to every provider whose filter matches.
 */
fun widgetBroadcast(action: String, provider: Class<out AppWidgetProvider>, vararg ids: Int) =
    provider.getDeclaredConstructor().newInstance().onReceive(context, Intent(action).setComponent(ComponentName(context, provider))
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ids.firstOrNull() ?: 0))
