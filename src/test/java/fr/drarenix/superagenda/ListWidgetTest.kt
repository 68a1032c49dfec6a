/*
 * Checks the rows that the list of SuperAgendaWidgetProvider shows for a cached stream of days:
 * day headers with today, tomorrow and weekend tags, event rows coloured by whether they have
 * ended, a marker at the current time, and empty-day rows. The stream is written under the key the
 * provider caches its download in. Each row's fill-in intent, merged with the list's template,
 * gives the link a tap opens.
 */
package fr.drarenix.superagenda

import android.app.PendingIntent
import android.content.Intent
import android.content.res.Resources
import android.graphics.Color
import android.view.View
import android.widget.ListView
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ListWidgetTest {

    /**
     * Each argument is one day object, and all of them go into the "days" array of the cached
     * stream.
     */
    private fun rows(vararg days: Any): List<View> {
        cache("cached_json_stream", obj("days" to JSONArray(days.toList())))
        return listRows()
    }

    /**
     * The fill-in intent sits in the row's tag under a framework id, and it is read from its
     * private field by reflection.
     */
    private fun fillIn(row: View): Intent {
        val response = row.getTag(Resources.getSystem().getIdentifier("fillInIntent", "id", "android"))
        return ReflectionHelpers.getField(response, "mFillIntent")
    }

    @Test
    fun showsDayHeadersEventsTheNowMarkerAndEmptyDays() {
        val list = viewOf(place(SuperAgendaWidgetProvider::class.java, R.layout.widget_super_agenda)).findViewById<ListView>(R.id.widget_agenda_list)
        // The list's tag holds the template PendingIntent, which must start MainActivity.
        val template = shadowOf(list.tag as PendingIntent)
        assertTrue(template.isActivity)
        assertEquals(MainActivity::class.java.name, template.savedIntent.component!!.className)
        // Events are built around now, so the first has ended, the second is under way and the
        // third lies ahead. The marker row follows the ended event, and its label starts with the
        // current time.
        val rows = atSameMinute { now ->
            rows(
                day("2026-12-16", "Mercredi",
                    event("Réveil", "00:00", hhmm(now), color = "rose"),
                    event("Cours", hhmm(now), hhmm(now + 60), location = "Salle 4", calName = "ORT"),
                    event("Dentiste", hhmm(now + 60), hhmm(now + 120), color = "emerald", calName = "Alex Martin"),
                    isToday = true),
                day("2026-12-17", "Jeudi", isTomorrow = true, hasDaughter = true, custodyTitle = "🌸 Emma (garde)"),
                day("2026-12-19", "Samedi", isWeekend = true),
                day("2026-12-21", "Lundi")
            ).also { assertTrue(it[2].text(R.id.time_indicator_label).startsWith(hhmm(now))) }
        }

        // Today gives its header, three events and the marker, which is 5 rows. Tomorrow, the
        // weekend day and Monday each give a header and an empty-day row, so the total is 5 + 3 ×
        // 2 = 11.
        assertEquals(11, rows.size)
        assertEquals("Aujourd'hui • Mercredi 16 Décembre", rows[0].text(R.id.day_header_title))
        assertEquals("AUJOURD'HUI", rows[0].text(R.id.day_header_tag_today))
        assertEquals("3 RDV", rows[0].text(R.id.day_header_count_badge))
        assertEquals(Color.parseColor("#64748B"), rows[1].textColor(R.id.event_title))
        // The first six characters hold the time and a space.
        assertEquals("• MAINTENANT", rows[2].text(R.id.time_indicator_label).substring(6))
        assertTrue(rows[3].shown(R.id.event_now_badge))
        assertEquals("📍 Salle 4  •  🏫 ORT", rows[3].text(R.id.event_subtitle))
        assertEquals(Color.parseColor("#1E293B"), rows[4].textColor(R.id.event_title))
        assertFalse(rows[4].shown(R.id.event_subtitle))
        assertEquals("Demain • Jeudi 17 Décembre", rows[5].text(R.id.day_header_title))
        assertEquals("🌸 Emma (garde)", rows[5].text(R.id.day_header_daughter_badge))
        assertEquals("🟢 Libre", rows[5].text(R.id.day_header_count_badge))
        assertEquals("🌸 Journée consacrée à Emma", rows[6].text(R.id.empty_day_text))
        assertEquals("WEEK-END", rows[7].text(R.id.day_header_tag_today))
        assertEquals("🌴 Week-end 100% disponible", rows[8].text(R.id.empty_day_text))
        assertFalse(rows[9].shown(R.id.day_header_tag_today))
        assertEquals("🟢 Aucun cours ni rendez-vous prévu", rows[10].text(R.id.empty_day_text))

        // An event row and a day header both open the link of their own day.
        assertEquals("https://planner.example/?view=private&date=2026-12-16", fillIn(rows[4]).dataString)
        assertEquals("https://planner.example/?view=private&date=2026-12-17", fillIn(rows[5]).dataString)
    }

    @Test
    fun theMarkerFollowsTheDaysEventsOnceAllHaveEnded() {
        // When every event of today has ended, the marker comes last, after the event row.
        val ended = rows(day("2026-12-16", "Mercredi", event("Réveil", "00:00", "00:00"), isToday = true))
        assertEquals(3, ended.size)
        assertTrue(ended[2].text(R.id.time_indicator_label).endsWith("MAINTENANT"))

        // On a free today the marker sits between the header and the empty-day row.
        val free = rows(day("2026-12-16", "Mercredi", isToday = true))
        assertTrue(free[1].text(R.id.time_indicator_label).endsWith("MAINTENANT"))
        assertEquals("🟢 Aucun cours ni rendez-vous aujourd'hui", free[2].text(R.id.empty_day_text))
    }
}
