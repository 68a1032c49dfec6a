package fr.drarenix.superagenda

import android.content.Intent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start: Robolectric is its host here. It starts MainActivity as the launcher does,
 * places the five widgets as a home screen does, lets them sync, and prints what each shows.
 * Not a *Test, so a plain `mvn test` skips it; `stubs/start.sh` runs it against the stub server.
 */
@RunWith(RobolectricTestRunner::class)
class SuperAgendaHost {

    @Test
    fun run() {
        println("App from the launcher: " + shownPage(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)))

        val placed = linkedMapOf(
            "Countdown" to place(ChronoCountdownWidgetProvider::class.java, R.layout.widget_chrono_countdown),
            "Timeline" to place(ChronoTimelineWidgetProvider::class.java, R.layout.widget_chrono_timeline),
            "Full screen" to place(SuperAgendaFullScreenWidgetProvider::class.java, R.layout.widget_super_agenda_fullscreen),
            "Glance" to place(SuperAgendaGlanceWidgetProvider::class.java, R.layout.layout_widget_glance_4x1),
            "List" to place(SuperAgendaWidgetProvider::class.java, R.layout.widget_super_agenda)
        )
        val caches = listOf("cached_json_chrono_cd", "cached_json_chrono_timeline_v2", "cached_json_fs_v2_0", "cached_json_glance", "cached_json_stream")
        val synced = idleUntil { caches.all { prefs().contains(it) } }
        idleUntil(1_000) { false }
        println(if (synced) "Widgets synced from the server." else "Server not reached: the widgets show their cache.")

        for ((name, widgetId) in placed) {
            if (name != "List") println("$name widget: " + viewOf(widgetId).texts().joinToString(" | "))
        }
        println("List widget:")
        for (row in listRows()) println("  " + row.texts().joinToString(" | "))

        val link = tap(viewOf(placed.getValue("Countdown")), R.id.chrono_cd_root)!!
        println("App from the countdown widget: " + shownPage(link))
    }
}
