package fr.drarenix.superagenda

import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun shownUrl(intent: Intent): String? {
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        return shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl
    }

    @Test
    fun showsTheWidgetLinkOrTheHomePageFromTheLauncher() {
        val link = "https://agenda.example/?view=private&date=2026-12-16"
        assertEquals(link, shownUrl(Intent(Intent.ACTION_VIEW, Uri.parse(link))))
        assertEquals("https://agenda.example/?view=private", shownUrl(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)))
    }
}
