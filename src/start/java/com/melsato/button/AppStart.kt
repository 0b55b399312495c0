/*
 * Runs one Robolectric pass that acts as the host. It starts MainActivity from a launcher intent
 * and copies a properties file into the home_widget preferences. It then creates one widget for
 * every receiver in the package that answers the widget update action, using the initialLayout
 * from that receiver's provider metadata, and prints what each widget shows. The data is committed
 * before any provider runs, so the first draw of each widget can read it.
 */
package com.melsato.button

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import es.antonborri.home_widget.HomeWidgetProvider
import java.io.FileReader
import java.util.Properties
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.xmlpull.v1.XmlPullParser

/**
 * The start, the host's part: launches MainActivity as Android's launcher does, saves the widget
 * data file (-Dwidget.data, the README's example by default) as the Dart side's saveWidgetData
 * does, and places one of each widget provider that the manifest declares, printing its texts.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // buildActivity names MainActivity directly, so this intent only supplies the launcher
        // action and category; setup() takes the activity through create, start and resume until
        // it is visible.
        val activity = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()

        // widget.data must name a readable file of key=value lines; if the property is unset,
        // FileReader gets null and the run fails here.
        val data = Properties().apply { FileReader(System.getProperty("widget.data")).use { load(it) } }
        val editor = activity.getSharedPreferences(HomeWidgetProvider.PREFERENCES, Context.MODE_PRIVATE).edit()
        for (key in data.stringPropertyNames()) {
            val value = data.getProperty(key)
            // Only the exact strings true and false become booleans: isPlus*firstProfile=true is
            // stored as Boolean true, while 16 or TRUE stays a string.
            if (value == "true" || value == "false") editor.putBoolean(key, value.toBoolean()) else editor.putString(key, value)
        }
        // commit() writes synchronously, so every value is stored before any provider below is
        // constructed.
        editor.commit()

        val widgets = shadowOf(AppWidgetManager.getInstance(activity))
        val update = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(activity.packageName)
        // Any receiver whose filter takes the update action counts as a widget provider;
        // GET_META_DATA is what lets loadXmlMetaData find its appwidget-provider resource.
        for (receiver in activity.packageManager.queryBroadcastReceivers(update, PackageManager.GET_META_DATA)) {
            val info = receiver.activityInfo
            val xml = info.loadXmlMetaData(activity.packageManager, AppWidgetManager.META_DATA_APPWIDGET_PROVIDER)
            // Steps past the XML prolog to the root element, whose attributes hold the provider
            // settings.
            while (xml.next() != XmlPullParser.START_TAG) continue
            // Yields 0 when the root has no initialLayout attribute.
            val layout = xml.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0)
            @Suppress("UNCHECKED_CAST")
            val provider = Class.forName(info.name) as Class<out AppWidgetProvider>
            // Android enables each provider on its first widget; Robolectric only the very first.
            provider.getDeclaredConstructor().newInstance().onReceive(activity, Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED))
            val id = widgets.createWidget(provider, layout)
            println("== " + info.name.substringAfterLast('.'))
            printTexts(widgets.getViewFor(id))
        }
    }

    private fun printTexts(view: View) {
        // Both GONE and INVISIBLE stop the walk, so no text inside a hidden subtree is printed.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) println("   " + view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
