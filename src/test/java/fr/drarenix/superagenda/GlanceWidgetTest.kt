/*
 * Checks the one-line summary of SuperAgendaGlanceWidgetProvider: the date, the cached weather,
 * the next system alarm clock and the day's status from a cached todayGlance. Each test moves the
 * default time zone to just past noon, so alarms set for later today, tomorrow morning or three
 * days ahead fall on known sides of the widget's rules. The last test also sends the alarm-change
 * broadcast, taps refresh, and checks what the clock, weather and schedule areas open.
 */
package fr.drarenix.superagenda

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.provider.AlarmClock
import android.view.View
import java.util.Calendar
import java.util.SimpleTimeZone
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GlanceWidgetTest {

    /**
     * Holds the zone in force before each test, so that it can be restored afterwards.
     */
    private val zone = TimeZone.getDefault()

    /** The device's zone is set so that it is between noon and one o'clock now. */
    @Before
    fun noonZone() {
        // The offset is 12 minus the current UTC hour: at 15:xx UTC it is -3 hours, which makes
        // the local time 12:xx.
        val utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)
        TimeZone.setDefault(SimpleTimeZone((12 - utcHour) * 3_600_000, "Midi"))
    }

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    /**
     * Registers an alarm clock with AlarmManager at the given local time, daysAhead days from
     * today. The widget's alarm text is read from that alarm.
     */
    private fun setAlarm(daysAhead: Int, hour: Int, minute: Int) {
        val at = Calendar.getInstance().apply {
            add(Calendar.DAY_OF_YEAR, daysAhead)
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
        }
        val alarms = app.getSystemService(AlarmManager::class.java)
        val pending = PendingIntent.getBroadcast(app, 0, Intent("alarm"), PendingIntent.FLAG_IMMUTABLE)
        alarms.setAlarmClock(AlarmManager.AlarmClockInfo(at.timeInMillis, null), pending)
    }

    private fun show(glance: Any): View {
        cache("cached_json_glance", obj("weather" to obj("icon" to "🌧️", "tempStr" to "8°"), "todayGlance" to glance))
        return viewOf(place(SuperAgendaGlanceWidgetProvider::class.java, R.layout.layout_widget_glance_4x1))
    }

    @Test
    fun showsDateWeatherAlarmAndTodaysStatus() {
        setAlarm(1, 7, 30)
        val view = show(obj(
            "status_type" to "upcoming", "title" to "Dentiste", "time_str" to "14:30–15:30", "subtitle" to "Cabinet Voltaire",
            "color" to "emerald", "day_name" to "Mercredi", "date_full" to "16 décembre"
        ))

        // The weekday is cut to three letters plus a dot, followed by the full date.
        assertEquals("Mer. 16 décembre", view.text(R.id.glance_date))
        assertEquals("🌧️ 8°", view.text(R.id.glance_weather))
        // An alarm at 07:30 tomorrow is about 19 hours after noon, and it is labelled with the
        // next-day word.
        assertEquals("⏰ Demain 07:30", view.text(R.id.glance_alarm))
        assertEquals("14:30–15:30", view.text(R.id.glance_status_text))
        // The event's colour name sets the status text colour.
        assertEquals(Color.parseColor("#6EE7B7"), view.textColor(R.id.glance_status_text))
        assertEquals("Dentiste", view.text(R.id.glance_event_title))
        assertEquals("• Cabinet Voltaire", view.text(R.id.glance_event_subtitle))
        assertFalse(view.shown(R.id.glance_lena_badge))
    }

    @Test
    fun statusAndAlarmRules() {
        val inProgress = show(obj("status_type" to "in_progress", "title" to "Réunion", "time_str" to "09:00–13:30"))
        // An ongoing event gets a dot before its time range and an "En cours" suffix after it.
        assertEquals("● 09:00–13:30 • En cours", inProgress.text(R.id.glance_status_text))
        assertEquals("• Paul Martin", inProgress.text(R.id.glance_event_subtitle))
        assertEquals("⏰ Pas de réveil", inProgress.text(R.id.glance_alarm))

        // A free day with custody shows the custody status and badge; without custody, it shows a
        // free-time status.
        val custody = show(obj("status_type" to "free", "has_daughter" to true))
        assertEquals("🌸 Journée avec Chloé", custody.text(R.id.glance_status_text))
        assertTrue(custody.shown(R.id.glance_lena_badge))
        assertEquals("🌴 Temps disponible", show(obj("status_type" to "free")).text(R.id.glance_status_text))

        // Later today, and an alarm further than 36 hours away, which counts as none.
        setAlarm(0, 18, 0)
        assertEquals("⏰ 18:00", show(obj()).text(R.id.glance_alarm))
        // 07:00 three days ahead is about 67 hours after noon, which is past the 36-hour limit.
        setAlarm(3, 7, 0)
        assertEquals("⏰ Pas de réveil", show(obj()).text(R.id.glance_alarm))
    }

    @Test
    fun systemBroadcastsAndTheButtonRedrawItAndTapsOpenClockWeatherAndApp() {
        val clock = ComponentName("com.example.clock", "com.example.clock.Alarms")
        // An activity answering ACTION_SHOW_ALARMS is registered, so that the clock tap resolves
        // to an activity.
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(clock)
            addIntentFilterForActivity(clock, IntentFilter(AlarmClock.ACTION_SHOW_ALARMS).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        }
        val view = show(obj("status_type" to "free"))
        assertEquals("⏰ Pas de réveil", view.text(R.id.glance_alarm))

        setAlarm(0, 18, 0)
        // The broadcast redraws the widget already on screen, so the same view shows the new alarm
        // without being placed again.
        app.sendBroadcast(Intent(SuperAgendaGlanceWidgetProvider.ACTION_NEXT_ALARM_CLOCK_CHANGED))
        idle()
        assertEquals("⏰ 18:00", view.text(R.id.glance_alarm))

        tap(view, R.id.glance_btn_refresh)
        assertEquals("Actualisation de l'aperçu…", latestToast())
        assertEquals(AlarmClock.ACTION_SHOW_ALARMS, tap(view, R.id.glance_clock)!!.action)
        assertEquals("https://www.google.com/search?q=meteo+paris", tap(view, R.id.glance_weather)!!.dataString)
        assertEquals("https://agenda.example/?view=private&action=today", tap(view, R.id.glance_schedule_container)!!.dataString)
    }
}
