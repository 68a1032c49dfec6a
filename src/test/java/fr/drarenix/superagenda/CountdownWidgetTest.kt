/*
 * Checks how ChronoCountdownWidgetProvider draws the day's next appointment. Each case writes a
 * todayGlance object into the cache, places a fresh widget and reads the texts of its views. The
 * cases cover the upcoming countdown and its formats, the in-progress, finished, free and custody
 * states, the refresh icon and the link the card opens, and the night-theme colours.
 */
package fr.drarenix.superagenda

import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class CountdownWidgetTest {

    /**
     * The cache is written before placing, so the new widget draws from it on its first update.
     */
    private fun show(glance: Any): android.view.View {
        cache("cached_json_chrono_cd", obj("todayGlance" to glance))
        return viewOf(place(ChronoCountdownWidgetProvider::class.java, R.layout.widget_chrono_countdown))
    }

    /**
     * Only the time range varies, while the title and the server badge stay fixed, so the
     * countdown cases can be compared across ranges.
     */
    private fun upcoming(timeStr: String) = show(obj("status_type" to "upcoming", "title" to "Dentiste", "time_str" to timeStr, "status_badge" to "Bientôt là"))

    @Test
    fun showsTheNextAppointmentInEachState() {
        // Start and end are taken relative to now, so the result does not depend on the hour the
        // test runs: a start 45 minutes ahead shows "45m", and the subtitle repeats that start
        // time.
        atSameMinute { now ->
            val view = upcoming("${hhmm(now + 45)}–${hhmm(now + 105)}")
            assertEquals("Prochain", view.text(R.id.chrono_cd_badge))
            assertEquals("45m", view.text(R.id.chrono_cd_num))
            assertEquals("Dans 45 min • ${hhmm(now + 45)}", view.text(R.id.chrono_cd_sub))
            assertEquals("Dentiste", view.text(R.id.chrono_cd_title))
        }

        val inProgress = show(obj("status_type" to "in_progress", "title" to "Réunion", "status_badge" to "Jusqu'à 11:00"))
        assertEquals("Actif", inProgress.text(R.id.chrono_cd_num))
        assertEquals("Jusqu'à 11:00", inProgress.text(R.id.chrono_cd_sub))
        assertEquals("✓  Rejoindre le RDV", inProgress.text(R.id.chrono_cd_btn))

        assertEquals("Fini", show(obj("status_type" to "finished", "title" to "Cours")).text(R.id.chrono_cd_num))

        val free = show(obj("status_type" to "free"))
        assertEquals("0 RDV", free.text(R.id.chrono_cd_num))
        assertEquals("Aucun rendez-vous restant", free.text(R.id.chrono_cd_title))

        val custody = show(obj("status_type" to "free", "has_daughter" to true, "daughter_title" to "Week-end avec Zoé"))
        assertEquals("Zoé", custody.text(R.id.chrono_cd_badge))
        assertEquals("Week-end avec Zoé", custody.text(R.id.chrono_cd_title))
    }

    @Test
    fun countdownRules() {
        atSameMinute { now ->
            // Over an hour: hours and minutes, or whole hours.
            assertEquals("2h15", upcoming("${hhmm(now + 135)}–${hhmm(now + 200)}").text(R.id.chrono_cd_num))
            val whole = upcoming("${hhmm(now + 120)} - ${hhmm(now + 180)}")
            assertEquals("2h", whole.text(R.id.chrono_cd_num))
            assertEquals("Rendez-vous à ${hhmm(now + 120)}", whole.text(R.id.chrono_cd_sub))
        }
        // A start already reached shows the start time and the server's badge.
        val started = upcoming("00:00–00:00")
        assertEquals("00:00", started.text(R.id.chrono_cd_num))
        assertEquals("Bientôt là", started.text(R.id.chrono_cd_sub))
        // No separator: no start time at all.
        assertEquals("Bientôt", upcoming("ce soir").text(R.id.chrono_cd_num))
    }

    @Test
    fun iconRefreshesEveryInstanceAndTheCardOpensTodayInTheApp() {
        // Both widgets exist before the cache is filled, so the finished state on the second one
        // can only come from the tap on the first one's icon.
        val first = place(ChronoCountdownWidgetProvider::class.java, R.layout.widget_chrono_countdown)
        val second = place(ChronoCountdownWidgetProvider::class.java, R.layout.widget_chrono_countdown)
        cache("cached_json_chrono_cd", obj("todayGlance" to obj("status_type" to "finished", "title" to "Cours")))

        tap(viewOf(first), R.id.chrono_cd_icon)

        assertEquals("Actualisation Compte à Rebours…", latestToast())
        assertEquals("Fini", viewOf(first).text(R.id.chrono_cd_num))
        assertEquals("Fini", viewOf(second).text(R.id.chrono_cd_num))
        val opened = tap(viewOf(second), R.id.chrono_cd_root)!!
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        assertEquals("https://app.example/?view=private&action=today", opened.dataString)
    }

    @Test
    @Config(qualifiers = "night")
    fun followsTheDarkTheme() {
        // The night qualifier puts the configuration in night mode, which selects the dark text
        // colours checked below.
        val view = show(obj("status_type" to "finished", "title" to "Cours"))
        assertEquals(Color.parseColor("#F8FAFC"), view.textColor(R.id.chrono_cd_title))
        assertEquals(Color.parseColor("#E2E8F0"), view.textColor(R.id.chrono_cd_btn))
    }
}
