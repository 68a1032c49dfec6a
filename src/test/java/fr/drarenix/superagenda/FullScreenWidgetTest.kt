/*
 * Drives SuperAgendaFullScreenWidgetProvider from cached weeks. Each week is written under a key
 * holding its offset from the current week, a widget is placed, and its views are read after taps
 * on the grid, day headers, arrows and dock. The tests cover the hourly week grid with its
 * continuation rows, the day view's cards and free-day card, each widget's own navigation state
 * and its removal on delete, the offline refresh, and where the grid stops.
 */
package fr.drarenix.superagenda

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import java.util.Calendar
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FullScreenWidgetTest {

    /**
     * Weekday names from Monday, used both as the cached day labels and to build the expected
     * three-letter titles.
     */
    private val names = listOf("Lundi", "Mardi", "Mercredi", "Jeudi", "Vendredi", "Samedi", "Dimanche")

    /**
     * Every week cached so far, keyed by offset, so placeFullScreen can write each one back.
     */
    private val weeks = mutableMapOf<Int, JSONObject>()

    /** A week (Monday to Sunday) starting on 14 + 7 * offset December, with [events] by weekday. */
    private fun cacheWeek(offset: Int, events: Map<Int, List<JSONObject>> = emptyMap(), custody: Set<Int> = emptySet(), today: Int = -1) {
        // Day i of week offset gets the date 14 + 7 * offset + i: offset 1 with Sunday (i = 6)
        // gives 2026-12-27, and offset -1 with Sunday gives 2026-12-13.
        val days = (0 until 7).map { i ->
            val date = "2026-12-%02d".format(14 + 7 * offset + i)
            day(date, names[i], *(events[i] ?: emptyList()).toTypedArray(), isToday = i == today, hasDaughter = i in custody)
        }
        // The label follows the offset, so offset 1 reads "Semaine 52". The week-level custody
        // flag is set when any day is a custody day.
        weeks[offset] = obj("weekLabel" to "Semaine ${51 + offset}", "hasDaughter" to custody.isNotEmpty(), "days" to JSONArray(days))
        cache("cached_json_fs_v2_$offset", weeks[offset]!!)
    }

    /**
     * Placing a widget sends APPWIDGET_UPDATE, which also drops the cached weeks on screen to
     * refetch them; offline, the test puts them back as the server would.
     */
    private fun placeFullScreen(): Int {
        val widgetId = place(SuperAgendaFullScreenWidgetProvider::class.java, R.layout.widget_super_agenda_fullscreen)
        // This restores every week the update dropped, so later taps that redraw the widget find
        // them.
        for ((offset, week) in weeks) cache("cached_json_fs_v2_$offset", week)
        return widgetId
    }

    private fun id(name: String) = app.resources.getIdentifier(name, "id", app.packageName)

    /**
     * Maps Calendar's weekday, where Sunday is 1 and Monday 2, to a Monday-first index: Monday
     * gives 0, Saturday 7 - 2 = 5, and Sunday 6.
     */
    private fun parisWeekday(): Int {
        val weekday = Calendar.getInstance(TimeZone.getTimeZone("Europe/Paris")).get(Calendar.DAY_OF_WEEK)
        return if (weekday == Calendar.SUNDAY) 6 else weekday - 2
    }

    @Test
    fun weekViewShowsTheGridWithContinuationRowsHeadersAndWeekendChips() {
        cacheWeek(0, mapOf(
            0 to listOf(event("Maths", "09:00", "11:30", location = "Salle 4, bâtiment Est")),
            5 to listOf(event("Marché", "10:00", "11:00"))
        ), custody = setOf(1, 6), today = 2)
        // The widget is placed and the Paris hour is read inside the same call, so the hour
        // compared with the row indicators is the one the widget drew with.
        val (view, hour) = atSameMinute {
            viewOf(placeFullScreen()) to Calendar.getInstance(TimeZone.getTimeZone("Europe/Paris")).get(Calendar.HOUR_OF_DAY)
        }

        assertEquals("Semaine 51", view.text(R.id.widget_week_title))
        // A 09:00–11:30 event fills rows 9 to 11. The first row holds the time and title, the next
        // the location up to its comma, and the last a "•" marker; row 12 stays hidden.
        assertEquals("09:00 - 11:30", view.text(R.id.slot_time_0_9))
        assertEquals("Maths", view.text(R.id.slot_title_0_9))
        assertEquals("Salle 4", view.text(R.id.slot_title_0_10))
        assertEquals("•", view.text(R.id.slot_title_0_11))
        assertFalse(view.shown(R.id.slot_0_12))
        assertFalse(view.shown(R.id.slot_1_9))
        assertTrue(view.shown(R.id.day_2_today_tag))
        assertTrue(view.shown(R.id.day_1_lena_tag))
        assertFalse(view.shown(R.id.day_0_lena_tag))
        assertEquals("SAM 19", view.text(R.id.widget_weekend_sat_badge))
        assertEquals("10:00 Marché", view.text(R.id.widget_weekend_sat_title))
        assertEquals("🌸 Week-end Chloé", view.text(R.id.widget_weekend_sun_title))
        // Only the row of the current hour, from 8 to 19, shows its indicator.
        for (h in 8..19) assertEquals(h == hour, view.shown(id("row_indicator_$h")))

        // A continuation row opens the same event link as the event's first row, with the location
        // percent-encoded and an empty description.
        val opened = tap(view, R.id.slot_0_10)!!
        assertEquals("https://agenda.example/?view=private&date=2026-12-14&action=open_event&start=09:00&end=11:30&title=Maths&loc=Salle%204%2C%20b%C3%A2timent%20Est&desc=", opened.dataString)
    }

    @Test
    fun dayViewShowsTheBannerAndCardsOrTheFreeDayCard() {
        cacheWeek(0, mapOf(2 to listOf(
            event("Maths", "09:00", "10:00", color = "emerald", location = "Salle 4", className = "3e B"),
            event("Dentiste", "14:00", "15:00")
        )), custody = setOf(3))
        val view = viewOf(placeFullScreen())

        tap(view, R.id.day_2_header)
        assertFalse(view.shown(R.id.widget_container_week))
        assertEquals("Mer 16", view.text(R.id.widget_day_banner_title))
        assertEquals("09:00 - 10:00", view.text(R.id.day_card_time_0))
        assertEquals("📍 Salle 4 • 🎓 3e B", view.text(R.id.day_card_sub_0))
        assertEquals("Dentiste", view.text(R.id.day_card_title_1))
        assertFalse(view.shown(R.id.day_card_2))
        assertFalse(view.shown(R.id.day_card_empty))

        // In day mode the arrow moves one day, to Thursday. That day is a custody day without
        // events, so the free-day card shows the custody title instead of event cards.
        tap(view, R.id.widget_nav_next_week)
        assertEquals("🌸 Journée avec Chloé", view.text(R.id.day_card_empty_title))
        assertTrue(view.shown(R.id.widget_day_banner_badge))
        assertFalse(view.shown(R.id.day_card_0))
    }

    @Test
    fun navigationKeepsEachWidgetsOwnWeekModeAndDay() {
        for (offset in -1..1) cacheWeek(offset)
        val first = placeFullScreen()
        val second = placeFullScreen()

        // Week mode: the arrows move whole weeks.
        tap(viewOf(first), R.id.widget_nav_next_week)
        // Each widget keeps its own position, so moving the first leaves the second on the current
        // week.
        assertEquals("Semaine 52", viewOf(first).text(R.id.widget_week_title))
        assertEquals("Semaine 51", viewOf(second).text(R.id.widget_week_title))

        // Toggle: today of the current week, in day mode; and back.
        tap(viewOf(first), R.id.widget_dock_today)
        val today = parisWeekday()
        assertEquals("${names[today].take(3)} ${14 + today}", viewOf(first).text(R.id.widget_week_title))
        tap(viewOf(first), R.id.widget_nav_today_jump)
        assertEquals("Semaine 51", viewOf(first).text(R.id.widget_week_title))

        // Day mode steps over the week's ends.
        tap(viewOf(first), R.id.widget_weekend_sun)
        // Sunday is day 20 of the current week. One step forward reaches Monday 21 of the next
        // week, and two steps back from there land on Saturday 19.
        assertEquals("Dim 20", viewOf(first).text(R.id.widget_week_title))
        tap(viewOf(first), R.id.widget_nav_next_week)
        assertEquals("Lun 21", viewOf(first).text(R.id.widget_week_title))
        tap(viewOf(first), R.id.widget_nav_prev_week)
        tap(viewOf(first), R.id.widget_nav_prev_week)
        assertEquals("Sam 19", viewOf(first).text(R.id.widget_week_title))
        // Monday 14, stepped back once, gives Sunday 13 of the previous week.
        tap(viewOf(second), R.id.day_0_header)
        tap(viewOf(second), R.id.widget_nav_prev_week)
        assertEquals("Dim 13", viewOf(second).text(R.id.widget_week_title))

        // Reset: from day mode back to the week; from the week to today.
        val reset = { id: Int ->
            app.sendBroadcast(Intent(app, SuperAgendaFullScreenWidgetProvider::class.java)
                .setAction(SuperAgendaFullScreenWidgetProvider.ACTION_RESET_WEEK)
                .putExtra(SuperAgendaFullScreenWidgetProvider.EXTRA_WIDGET_ID, id))
            idle()
        }
        // The first reset leaves day mode for the week view; the second, already in week mode,
        // jumps to today's day.
        reset(first)
        assertEquals("Semaine 51", viewOf(first).text(R.id.widget_week_title))
        reset(first)
        assertEquals("${names[today].take(3)} ${14 + today}", viewOf(first).text(R.id.widget_week_title))

        // A removed widget loses its state.
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(app, SuperAgendaFullScreenWidgetProvider::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, second))
        idle()
        // Per-widget state keys end with "_" and the widget id, so none may remain for the deleted
        // widget, while the other widget keeps its view mode.
        assertFalse(prefs().all.keys.any { it.endsWith("_$second") })
        assertTrue(prefs().contains("view_mode_$first"))
    }

    @Test
    fun refreshDropsTheCachedWeekAndSaysWhenOffline() {
        cacheWeek(0)
        val view = viewOf(placeFullScreen())

        tap(view, R.id.widget_btn_refresh)
        // The refresh removes the current week's cache. With no server reachable, the offline
        // toast appears once the fetch fails.
        assertFalse(prefs().contains("cached_json_fs_v2_0"))
        assertTrue(idleUntil { latestToast() == "⚠️ Impossible d'actualiser (Hors ligne)" })

        assertEquals("https://agenda.example/?view=private&action=add_event", tap(view, R.id.widget_dock_add_event)!!.dataString)
        assertEquals("https://agenda.example/?view=private&action=share", tap(view, R.id.widget_dock_share)!!.dataString)
        assertEquals("https://agenda.example/?view=private", tap(view, R.id.widget_header_center)!!.dataString)
    }

    @Test
    fun gridRowsStopAt19AndAnEventEndingOnTheHourFillsNoMoreRows() {
        cacheWeek(0, mapOf(
            0 to listOf(event("Tôt", "07:00", "09:00"), event("Soir", "19:00", "21:00")),
            1 to listOf(event("Cours", "10:00", "11:00")),
            2 to listOf(event("Stage", "17:00", "22:00"))
        ))
        val view = viewOf(placeFullScreen())

        // An event from 07:00 to 09:00 leaves row 8 hidden, and one from 10:00 to 11:00 fills row
        // 10 only.
        assertFalse(view.shown(R.id.slot_0_8))
        assertEquals("Soir", view.text(R.id.slot_title_0_19))
        assertTrue(view.shown(R.id.slot_1_10))
        assertFalse(view.shown(R.id.slot_1_11))
        // The rows end at 19, so a 17:00–22:00 event shows only its continuation marker in that
        // last row.
        assertEquals("•", view.text(R.id.slot_title_2_19))
    }
}
