/*
 * Checks the week view of ChronoTimelineWidgetProvider, built from a cached month label, week
 * number and list of days. The checks cover the weekday rail with its event dots and custody
 * marks, the selected day's title and badge, the first two of today's events with their duration
 * and calendar tag, and the links its buttons and days open.
 */
package fr.drarenix.superagenda

import android.view.View
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TimelineWidgetTest {

    private fun show(vararg days: Any): View {
        cache("cached_json_chrono_timeline_v2", obj("monthLabel" to "Décembre 2026", "weekNumber" to 51, "days" to JSONArray(days.toList())))
        return viewOf(place(ChronoTimelineWidgetProvider::class.java, R.layout.widget_chrono_timeline))
    }

    /**
     * Builds Monday to Friday with the given today in the middle. Today is the third day, shown in
     * the views numbered day3.
     */
    private fun week(today: Any) = arrayOf(
        day("2026-12-14", "Lundi", event("Sport", "07:00", "08:00")),
        day("2026-12-15", "Mardi", hasDaughter = true),
        today,
        day("2026-12-17", "Jeudi"),
        day("2026-12-18", "Vendredi", event("Piano", "17:00", "18:00"))
    )

    @Test
    fun showsTheWeekRailAndTheFirstTwoEventsOfToday() {
        val view = show(*week(day(
            "2026-12-16", "Mercredi",
            event("Cours de maths", "13:00", "16:00", calName = "ORT Montreuil", location = "Salle 4"),
            event("Dentiste", "14:00", "17:30", calName = "Marc Dupont"),
            event("Dîner", "20:00", "22:00"),
            isToday = true
        )))

        assertEquals("Décembre 2026", view.text(R.id.chrono_month_title))
        assertEquals("Semaine 51", view.text(R.id.chrono_week_badge))
        assertEquals("Mer", view.text(R.id.chrono_day3_name))
        // Today's three events give two dots, Monday's single event gives one, and a day without
        // events gives none.
        assertEquals("● ●", view.text(R.id.chrono_day3_dot))
        assertEquals("🌸", view.text(R.id.chrono_day2_lena))
        assertEquals("", view.text(R.id.chrono_day4_lena))
        assertEquals("●", view.text(R.id.chrono_day1_dot))
        assertEquals("", view.text(R.id.chrono_day4_dot))
        assertEquals("Mercredi 16 Décembre", view.text(R.id.chrono_selected_day_title))
        assertEquals("✨ Soirée disponible", view.text(R.id.chrono_selected_day_badge))
        assertFalse(view.shown(R.id.chrono_lena_top_badge))

        assertEquals("13:00", view.text(R.id.chrono_event1_time_left))
        // 13:00 to 16:00 is exactly three hours and is written with "00" minutes, while 14:00 to
        // 17:30 gives "3h 30min".
        assertEquals("3h 00", view.text(R.id.chrono_event1_duration))
        assertEquals("Cours de maths", view.text(R.id.chrono_event1_title))
        // The calendar name becomes the tag in upper case.
        assertEquals("ORT MONTREUIL", view.text(R.id.chrono_event1_tag_school))
        assertEquals("📍 Salle 4", view.text(R.id.chrono_event1_location))
        assertEquals("3h 30min", view.text(R.id.chrono_event2_duration))
        assertEquals("MARC DUPONT", view.text(R.id.chrono_event2_tag_school))
        // The count covers the whole week: 1 on Monday, 3 today and 1 on Friday make 5.
        assertEquals("● 5 événements", view.text(R.id.chrono_events_count))
        assertTrue(view.text(R.id.chrono_now_pill).matches(Regex("● \\d\\d:\\d\\d • Maintenant")))
    }

    @Test
    fun refreshesAndOpensTheAppOnTodayANewEventOrADay() {
        val view = show(*week(day("2026-12-16", "Mercredi", isToday = true)))

        tap(view, R.id.chrono_btn_refresh)
        assertEquals("Actualisation de votre Super Agenda…", latestToast())
        assertEquals("https://planner-app.example/?view=private&action=today", tap(view, R.id.chrono_btn_today)!!.dataString)
        assertEquals("https://planner-app.example/?view=private&action=add_event", tap(view, R.id.chrono_btn_add)!!.dataString)
        // Thursday is the fourth day, so its container opens the link for 2026-12-17.
        assertEquals("https://planner-app.example/?view=private&date=2026-12-17", tap(view, R.id.chrono_day4_container)!!.dataString)
    }

    @Test
    fun durationTagAndBannerRules() {
        // Across midnight there is no duration; an "École directe" calendar gets its own tag; an
        // evening with the child shows the custody banner.
        val custody = show(*week(day(
            "2026-12-16", "Mercredi",
            event("Réunion parents", "23:00", "01:00", calName = "Ecole Directe"),
            isToday = true, hasDaughter = true
        )))
        // 01:00 comes before 23:00 on the clock, so the end is earlier than the start and no
        // duration is written.
        assertEquals("", custody.text(R.id.chrono_event1_duration))
        assertEquals("ÉCOLE DIRECTE", custody.text(R.id.chrono_event1_tag_school))
        assertFalse(custody.shown(R.id.chrono_event1_location))
        // With a single event the second row is hidden, and with no location the location line is
        // hidden too.
        assertFalse(custody.shown(R.id.chrono_event2_row))
        assertTrue(custody.shown(R.id.chrono_lena_top_badge))
        assertEquals("💕 Avec Emma • Soirée protégée (18:30) 💕", custody.text(R.id.chrono_selected_day_badge))

        // A free day keeps the first card as a placeholder.
        val free = show(*week(day("2026-12-16", "Mercredi", isToday = true)))
        assertEquals("Libre", free.text(R.id.chrono_event1_duration))
        assertEquals("Aucun rendez-vous restant aujourd'hui", free.text(R.id.chrono_event1_title))
    }
}
