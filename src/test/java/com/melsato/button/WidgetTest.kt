/*
 * Checks the home screen widgets against data saved the way the Dart side saves it. The widgets
 * are five small single-activity widgets described by Small, a large widget with five tiles, and
 * two image widgets for daily totals and routines. Each test writes keys of the form name*profile,
 * then either places a new widget or sends an update to one it created earlier. It then reads
 * texts, colours, visibility and the data URI of the activity that a tap starts. Lock and
 * placement flags sit in FlutterSharedPreferences under flutter. keys, and the image widgets'
 * theme sits in a text file under filesDir.
 */
package com.melsato.button

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBitmapFactory

/** One of the five small widgets: its provider, layout, data keys, title and legacy link suffix. */
class Small(
    val provider: Class<out AppWidgetProvider>, val layout: Int, val profile: String,
    val duration: String, val value: String, val title: String, val legacy: String
)

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    /**
     * The profile field is the suffix after the asterisk in every key for this widget; duration
     * holds the last log time and value holds the text shown beside it.
     */
    private val bottle = Small(FirstBottleWidgetProvider::class.java, R.layout.bottle_widget_layout, "firstProfileBottle", "_bottleDuration", "_lastBottleLogValue", "BOTTLE", "bottle")
    private val bf = Small(FirstBfWidgetProvider::class.java, R.layout.bf_widget_layout, "firstProfileBf", "_bfDuration", "_lastBfLogValue", "BREASTFEED", "bf")
    private val diaper = Small(FirstDiaperWidgetProvider::class.java, R.layout.diaper_widget_layout, "firstProfileDiaper", "_diaperDuration", "_lastDiaperLogValue", "DIAPER", "diaper")
    private val pump = Small(FirstPumpWidgetProvider::class.java, R.layout.pump_widget_layout, "firstProfilePump", "_pumpDuration", "_lastPumpLogValue", "PUMP", "pump")
    private val sleep = Small(FirstSleepWidgetProvider::class.java, R.layout.sleep_widget_layout, "firstProfileSleep", "_sleepDuration", "_lastSleepLogValue", "SLEEP", "sleep")
    private val smalls = listOf(bottle, bf, diaper, pump, sleep)

    /**
     * powderBlue is what colour code 16 gives; thistle is both code 24 and the fallback for any
     * unknown code.
     */
    private val powderBlue = 0xFFB0E0E6.toInt()
    private val thistle = 0xFFD8BFD8.toInt()
    private val darkBackground = 0xFF1E1F3A.toInt()
    private val lightBackground = 0xFFFFFFFF.toInt()

    /**
     * Sends the update only to this provider and reads the same widget id back, so a widget is
     * redrawn in place rather than placed anew.
     */
    private fun update(provider: Class<out AppWidgetProvider>, id: Int): View {
        widgetBroadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE, provider, id)
        return widgets.getViewFor(id)
    }

    /**
     * Writes keys such as _babyProfileName*firstProfileBottle. The default last time, 2025-03-07
     * 14:05:00, is more than a day old, so the date is shown.
     */
    private fun saveSmall(w: Small, last: String = "2025-03-07 14:05:00", value: String = "120 ml", isPlus: Boolean = true) = saveWidgetData(
        "_babyProfileName*${w.profile}" to "Ada", "_babyProfileId*${w.profile}" to "12", "_buttonId*${w.profile}" to "101",
        "_babyProfileColor*${w.profile}" to "16", "isPlus*${w.profile}" to isPlus,
        "${w.duration}*${w.profile}" to last, "${w.value}*${w.profile}" to value
    )

    private fun ago(millis: Long) = Date(System.currentTimeMillis() - millis)

    /**
     * Matches the yyyy-MM-dd HH:mm:ss form that saveSmall stores durations in.
     */
    private fun stored(date: Date) = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date)

    private fun smallWidgetShowsTheLastEntry(w: Small) {
        saveSmall(w)
        val view = place(w.provider, w.layout)
        // The profile name is shown upper-cased, so Ada becomes ADA.
        assertEquals("ADA | ${w.title}", text(view, R.id.tv_counter))
        assertEquals("", text(view, R.id.tv_counter2))
        assertEquals("Last: 03/07, 02:05 PM", text(view, R.id.timeInterval))
        assertEquals("120 ml", text(view, R.id.addText))
        assertEquals(powderBlue, imageColor(view, R.id.bgCircle))
        assertFalse(visible(view, R.id.lockedLayout))
        // The link is the profile id 12, a dash, and the button id 101.
        assertEquals("12-101", tapUri(view, R.id.widget_root).toString())
    }

    @Test fun bottleWidget() = smallWidgetShowsTheLastEntry(bottle)

    @Test fun breastfeedWidget() = smallWidgetShowsTheLastEntry(bf)

    @Test fun diaperWidget() = smallWidgetShowsTheLastEntry(diaper)

    @Test fun pumpWidget() = smallWidgetShowsTheLastEntry(pump)

    @Test fun sleepWidget() = smallWidgetShowsTheLastEntry(sleep)

    @Test
    fun lastShowsTheDateOnlyPastADayInThe12And24HourAndUsAndEuForms() {
        // One hour back is within a day, so only the time of day is expected.
        val recent = ago(3_600_000)
        // Each row holds the 24-hour flag, the EU flag, the expected text for the fixed old date,
        // and the formatter for the recent time-only text.
        val forms = listOf(
            Triple(false, false, "Last: 03/07, 02:05 PM") to SimpleDateFormat("hh:mm a"),
            Triple(true, false, "Last: 03/07, 14:05") to SimpleDateFormat("HH:mm"),
            Triple(false, true, "Last: 07/03, 02:05 PM") to SimpleDateFormat("hh:mm a"),
            Triple(true, true, "Last: 07/03, 14:05") to SimpleDateFormat("HH:mm"),
        )
        for (w in smalls) {
            // One widget per provider is updated through all four forms, so a change of format
            // must show on a widget that already exists.
            val id = widgets.createWidget(w.provider, w.layout)
            for ((form, timeOnly) in forms) {
                val (is24Hours, isEu, pastADay) = form
                // The two format flags are shared keys, not keyed per profile.
                saveWidgetData("_timeFormat*is24Hours" to is24Hours, "_dateFormat*isEUDateFormat" to isEu)
                saveSmall(w)
                assertEquals(w.title, pastADay, text(update(w.provider, id), R.id.timeInterval))
                saveSmall(w, last = stored(recent))
                assertEquals(w.title, "Last: " + timeOnly.format(recent), text(update(w.provider, id), R.id.timeInterval))
            }
        }
    }

    @Test
    fun noLoggedValueOrAZeroDateMeansReady() {
        // An empty "-" and both all-zero dates must each read Ready, with "-" as the value.
        for (w in smalls) for (last in listOf("-", "0000-01-01 00:00:00", "0000-00-00 00:00:00")) {
            saveSmall(w, last = last, value = "-")
            val view = place(w.provider, w.layout)
            assertEquals(w.title, "Ready", text(view, R.id.timeInterval))
            assertEquals("-", text(view, R.id.addText))
        }
        // Only the bottle name changes to "-"; the other keys keep the last loop's values.
        saveWidgetData("_babyProfileName*firstProfileBottle" to "-")
        val view = place(bottle.provider, bottle.layout)
        assertEquals("- | BOTTLE", text(view, R.id.tv_counter))
        // With no profile name, the second line asks the user to open the app.
        assertEquals("Open the app to load your data", text(view, R.id.tv_counter2))
    }

    @Test
    fun colourCodes16To24PickTheCircleAndAnyOtherCodeOrNoneIsThistle() {
        // The nine colours belong to codes 16 to 24 in order, so 16 gives 0xFFB0E0E6 and 24 gives
        // 0xFFD8BFD8.
        val colours = listOf(0xFFB0E0E6, 0xFF9C88B8, 0xFFFAE7B5, 0xFFE6E6FA, 0xFFFDBCB4, 0xFFADD8E6, 0xFF8BA8B7, 0xFFFDD5B1, 0xFFD8BFD8)
            .map { it.toInt() }
        val large = widgets.createWidget(FirstLargeWidgetProvider::class.java, R.layout.large_widget_layout)
        val ids = smalls.map { widgets.createWidget(it.provider, it.layout) }
        // Pairs each code with its colour, then adds 7 (outside the range) and "-" (no code),
        // which both expect thistle.
        for ((code, colour) in (16..24).map { it.toString() }.zip(colours) + listOf("7" to thistle, "-" to thistle)) {
            // The large widget reads firstProfile, and each small widget reads its own profile
            // key; all of them get the same code.
            saveWidgetData("_babyProfileColor*firstProfile" to code, *smalls.map { "_babyProfileColor*${it.profile}" to code }.toTypedArray())
            for ((w, id) in smalls.zip(ids))
                assertEquals("${w.title} $code", colour, imageColor(update(w.provider, id), R.id.bgCircle))
            val tiles = update(FirstLargeWidgetProvider::class.java, large)
            for (circle in listOf(R.id.bottleCircle, R.id.diaperCircle, R.id.sleepCircle, R.id.pumpCircle, R.id.breastfeedCircle))
                assertEquals("large $code", colour, backgroundColor(tiles, circle))
        }
    }

    @Test
    fun lockAndUpgradeLinkOnlyForNonPlusFirstTimeUsers() {
        // Covers all eight providers, each with its profile suffix.
        val all = smalls.map { Triple(it.provider, it.layout, it.profile) } + listOf(
            Triple(FirstLargeWidgetProvider::class.java, R.layout.large_widget_layout, "firstProfile"),
            Triple(FirstDailyTotalsWidgetProvider::class.java, R.layout.daily_totals_widget_layout, "firstProfileDailyTotals"),
            Triple(FirstRoutinesWidgetProvider::class.java, R.layout.routines_widget_layout, "firstProfileRoutines"),
        )
        for ((provider, layout, profile) in all) {
            // FirstDailyTotalsWidgetProvider becomes DailyTotals, which forms keys such as
            // flutter.firstTimeDailyTotalsWidgetUser.
            val name = provider.simpleName.removePrefix("First").removeSuffix("WidgetProvider")
            // On the large widget the lock overlay itself takes the tap, and on the others the
            // root does.
            val tapped = if (name == "Large") R.id.lockedLayout else R.id.widget_root
            saveWidgetData("_babyProfileId*$profile" to "12", "isPlus*$profile" to false)
            // Enabling sets the first-time flag (checked in the next test), which together with
            // isPlus false makes the lock show.
            widgetBroadcast(AppWidgetManager.ACTION_APPWIDGET_ENABLED, provider)
            var view = place(provider, layout)
            assertTrue(name, visible(view, R.id.lockedLayout))
            assertEquals(name, "12-upgradeToPlus", tapUri(view, tapped).toString())

            // Once the first-time flag is false, the lock is hidden and the tap yields no link
            // data.
            flutterPrefs().edit().putBoolean("flutter.firstTime${name}WidgetUser", false).commit()
            view = place(provider, layout)
            assertFalse(name, visible(view, R.id.lockedLayout))
            assertNull(name, tapUri(view, tapped))

            flutterPrefs().edit().putBoolean("flutter.firstTime${name}WidgetUser", true).commit()
            // With isPlus true, the lock stays hidden even though the first-time flag is true
            // again.
            saveWidgetData("isPlus*$profile" to true)
            assertFalse(name, visible(place(provider, layout), R.id.lockedLayout))
        }
    }

    @Test
    fun placingAndRemovingAWidgetKeepsItsActiveFlagAndTheFirstTimeFlagIsSetOnlyOnTheVeryFirstPlacement() {
        val providers = listOf(
            FirstBottleWidgetProvider::class.java, FirstBfWidgetProvider::class.java, FirstDiaperWidgetProvider::class.java,
            FirstPumpWidgetProvider::class.java, FirstSleepWidgetProvider::class.java, FirstLargeWidgetProvider::class.java,
            FirstDailyTotalsWidgetProvider::class.java, FirstRoutinesWidgetProvider::class.java
        )
        val prefs = flutterPrefs()
        for (provider in providers) {
            val name = provider.simpleName.removePrefix("First").removeSuffix("WidgetProvider")
            // The first enable sets both the active flag and the first-time flag.
            widgetBroadcast(AppWidgetManager.ACTION_APPWIDGET_ENABLED, provider)
            assertTrue(name, prefs.getBoolean("flutter.first${name}Widget", false))
            assertTrue(name, prefs.getBoolean("flutter.firstTime${name}WidgetUser", false))

            // Deleting a widget (id 1) clears the active flag.
            widgetBroadcast(AppWidgetManager.ACTION_APPWIDGET_DELETED, provider, 1)
            assertFalse(name, prefs.getBoolean("flutter.first${name}Widget", true))
            widgetBroadcast(AppWidgetManager.ACTION_APPWIDGET_ENABLED, provider)
            // The first-time flag is cleared before DISABLED, as if the user had already seen the
            // widget.
            prefs.edit().putBoolean("flutter.firstTime${name}WidgetUser", false).commit()
            widgetBroadcast(AppWidgetManager.ACTION_APPWIDGET_DISABLED, provider)
            assertFalse(name, prefs.getBoolean("flutter.first${name}Widget", true))

            widgetBroadcast(AppWidgetManager.ACTION_APPWIDGET_ENABLED, provider)
            assertTrue(name, prefs.getBoolean("flutter.first${name}Widget", false))
            // A later enable sets the active flag again but leaves the first-time flag false.
            assertFalse(name, prefs.getBoolean("flutter.firstTime${name}WidgetUser", true))
        }
    }

    /**
     * Each key is the prefix of its tile view ids, such as bottleTile, bottleCircle and
     * bottleButtonLayout.
     */
    private val tiles = listOf("bottle", "diaper", "sleep", "pump", "breastfeed")

    /**
     * Looks the id up in R.id by name, so bottle plus Circle gives R.id.bottleCircle; an unknown
     * name throws NoSuchFieldException.
     */
    private fun tileId(key: String, part: String) = R.id::class.java.getField(key + part).getInt(null)

    private fun saveAllActivities() {
        for (w in smalls) saveSmall(w)
        saveWidgetData("_babyProfileName*firstProfile" to "Ada", "_babyProfileId*firstProfile" to "12", "_babyProfileColor*firstProfile" to "16", "isPlus*firstProfile" to true)
        // Pump keeps its date but gets value "-", and its tile below must then read Ready.
        saveSmall(pump, value = "-")
    }

    @Test
    fun largeWidgetShowsFiveTiles() {
        saveAllActivities()
        val view = place(FirstLargeWidgetProvider::class.java, R.layout.large_widget_layout)
        assertEquals("Ada", text(view, R.id.profileName))
        for (key in tiles) {
            assertTrue(key, visible(view, tileId(key, "Tile")))
            assertEquals(powderBlue, backgroundColor(view, tileId(key, "Circle")))
            assertEquals("12-101", tapUri(view, tileId(key, "ButtonLayout")).toString())
        }
        assertEquals("Bottle", text(view, R.id.bottleActivityName))
        assertEquals("Last: 03/07, 02:05 PM", text(view, R.id.bottleLast))
        assertEquals("120 ml", text(view, R.id.bottleAnalyzeText))
        assertEquals("Log Bottle", text(view, R.id.bottleLogText))
        assertEquals("Ready", text(view, R.id.pumpLast))
        assertFalse(visible(view, R.id.lockedLayout))

        // A button id of "-" makes the link fall back to the legacy suffix, giving 12-sleep.
        saveWidgetData("_buttonId*firstProfileSleep" to "-")
        assertEquals("12-sleep", tapUri(place(FirstLargeWidgetProvider::class.java, R.layout.large_widget_layout), R.id.sleepButtonLayout).toString())
    }

    @Test
    fun largeWidgetHidesDeletedActivitiesAndShowsThemAgainWhenTheyComeBack() {
        saveAllActivities()
        val id = widgets.createWidget(FirstLargeWidgetProvider::class.java, R.layout.large_widget_layout)
        // The breastfeed tracker's key uses bf: _bfTrackerDeleted.
        for (key in tiles) saveWidgetData("_${key.replace("breastfeed", "bf")}TrackerDeleted" to true)
        var view = update(FirstLargeWidgetProvider::class.java, id)
        for (key in tiles) {
            assertFalse(key, visible(view, tileId(key, "Tile")))
            // A deleted activity's tile is hidden, and its button offers adding a cub through the
            // 12-add link.
            assertEquals("Add New Cub", text(view, tileId(key, "LogText")))
            assertEquals("12-add", tapUri(view, tileId(key, "ButtonLayout")).toString())
        }
        for (key in tiles) saveWidgetData("_${key.replace("breastfeed", "bf")}TrackerDeleted" to false)
        view = update(FirstLargeWidgetProvider::class.java, id)
        for (key in tiles) assertTrue(key, visible(view, tileId(key, "Tile")))
    }

    /**
     * Writes a 30×20 PNG into filesDir and returns its path; the width of 30 is what the image
     * checks look for.
     */
    private fun image(name: String) = File(context.filesDir, name).apply {
        outputStream().use { Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }.path

    /**
     * All themes share one file, which is overwritten with each content.
     */
    private fun theme(content: String) = File(context.filesDir, "theme.txt").apply { writeText(content) }.path

    @Test
    fun dailyTotalsWidgetShowsItsImage() {
        saveWidgetData("profileName" to "Ada", "_babyProfileId*firstProfileDailyTotals" to "12", "dailyTotalsPath" to image("totals.png"))
        val view = place(FirstDailyTotalsWidgetProvider::class.java, R.layout.daily_totals_widget_layout)
        assertEquals("Ada", text(view, R.id.profileName))
        // The profile name is drawn in rgb(34, 154, 152).
        assertEquals(Color.rgb(34, 154, 152), view.findViewById<TextView>(R.id.profileName)!!.currentTextColor)
        assertEquals(30, (view.findViewById<ImageView>(R.id.daily_totals_image)!!.drawable).intrinsicWidth)
        // With no theme path and the default system mode, the background is light.
        assertEquals(lightBackground, backgroundColor(view, R.id.daily_totals_Layout))
        assertEquals("12-dailyTotals", tapUri(view, R.id.widget_root).toString())
    }

    @Test
    fun routinesWidgetShowsItsImageInPlaceOfTheHeader() {
        saveWidgetData("profileName" to "Ada", "_babyProfileId*firstProfileRoutines" to "12")
        val id = widgets.createWidget(FirstRoutinesWidgetProvider::class.java, R.layout.routines_widget_layout)
        var view = widgets.getViewFor(id)
        // The header shows while no image path is saved.
        assertTrue(visible(view, R.id.header))
        assertEquals("Ada", text(view, R.id.profileName))

        saveWidgetData("routinesPath" to image("routines.png"))
        view = update(FirstRoutinesWidgetProvider::class.java, id)
        assertFalse(visible(view, R.id.header))
        assertEquals(30, (view.findViewById<ImageView>(R.id.routines_image)!!.drawable).intrinsicWidth)
        assertEquals("12-routines", tapUri(view, R.id.widget_root).toString())

        // An image that is still being written can't be decoded (on Android, nor here once invalid data
        // is refused): the update still goes through.
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        // Two bytes are too short for any image to be decoded from them.
        File(context.filesDir, "routines.png").writeBytes(byteArrayOf(0x89.toByte(), 'P'.code.toByte()))
        saveWidgetData("profileName" to "Bea")
        // The new profile name still shows, so a failed decode does not block the rest of the
        // update.
        assertEquals("Bea", text(update(FirstRoutinesWidgetProvider::class.java, id), R.id.profileName))
    }

    @Test
    fun aThemeFileOfExactlyDarkOrLightOverridesTheSystemModeOfTheImageWidgets() {
        val imageWidgets = listOf(
            Triple(FirstDailyTotalsWidgetProvider::class.java, R.layout.daily_totals_widget_layout, "dailyTotalsTheme" to R.id.daily_totals_Layout),
            Triple(FirstRoutinesWidgetProvider::class.java, R.layout.routines_widget_layout, "routinesThemePath" to R.id.routines_Layout),
        )
        for ((provider, layout, keyAndRoot) in imageWidgets) {
            val (key, root) = keyAndRoot
            val id = widgets.createWidget(provider, layout)
            // Each row is the system mode, the theme file content and the background expected.
            // Exactly dark or light overrides the system mode. "dark\n" has a trailing newline, so
            // it is not an exact match and the light system mode holds. An empty path leaves the
            // night system mode in charge.
            for ((night, content, background) in listOf(
                Triple("notnight", "dark", darkBackground), Triple("night", "light", lightBackground),
                Triple("notnight", "dark\n", lightBackground), Triple("night", "", darkBackground),
            )) {
                // "+" adds the qualifier to the current configuration instead of replacing it.
                RuntimeEnvironment.setQualifiers("+$night")
                // Empty content saves an empty string instead of a file path.
                saveWidgetData(key to if (content.isEmpty()) "" else theme(content))
                assertEquals("$key $night '$content'", background, backgroundColor(update(provider, id), root))
            }
            // Resets to light mode, so the next widget starts from the same system mode.
            RuntimeEnvironment.setQualifiers("+notnight")
        }
    }

    @Test
    fun launchLinksUseTheButtonIdOrTheLegacySuffix() {
        assertEquals("12-101", WidgetUriHelper.launchUri("12", "101", "bottle").toString())
        // A null, empty or "-" button id falls back to the legacy suffix.
        for (unknown in listOf(null, "", "-")) assertEquals("12-bottle", WidgetUriHelper.launchUri("12", unknown, "bottle").toString())
        // A null profile id comes out as "-", so with button id 7 the link is "--7".
        assertEquals("--7", WidgetUriHelper.launchUri(null, "7", "sleep").toString())
    }
}
