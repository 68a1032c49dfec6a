/*
 * Checks the page MainActivity loads: for a tap on the glance widget's schedule area it loads the
 * link given in the intent data, and for a launcher intent, which carries no data, it loads the
 * home page.
 */
package fr.drarenix.superagenda

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun showsTheWidgetLinkOrTheHomePageFromTheLauncher() {
        val glance = viewOf(place(SuperAgendaGlanceWidgetProvider::class.java, R.layout.layout_widget_glance_4x1))
        val link = tap(glance, R.id.glance_schedule_container)!!
        assertEquals("https://agenda.example/?view=private&action=today", shownPage(link))
        assertEquals("https://agenda.example/?view=private", shownPage(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)))
    }
}
