package fr.drarenix.superagenda

import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAppWidgetManager
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

// Shared by the tests and the host: places widgets as a launcher does and reads what they show.

val app: Application get() = RuntimeEnvironment.getApplication()
val widgets: ShadowAppWidgetManager get() = shadowOf(AppWidgetManager.getInstance(app))

fun prefs(): SharedPreferences = app.getSharedPreferences("super_agenda_widget_prefs", Context.MODE_PRIVATE)

fun cache(key: String, json: Any) {
    prefs().edit().putString(key, json.toString()).commit()
}

/** Places a widget as the launcher does (onUpdate runs) and returns its id. */
fun place(provider: Class<out AppWidgetProvider>, layout: Int): Int = widgets.createWidget(provider, layout)

fun viewOf(widgetId: Int): View = widgets.getViewFor(widgetId)

/** Starts MainActivity with [intent] and returns the page its WebView shows. */
fun shownPage(intent: Intent): String? {
    val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    return shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl
}

/** Binds the list widget's service as the launcher does and returns its rows, applied. */
fun listRows(): List<View> {
    val service = Robolectric.setupService(SuperAgendaWidgetService::class.java)
    val factory = service.onGetViewFactory(Intent(app, SuperAgendaWidgetService::class.java))
    factory.onCreate()
    factory.onDataSetChanged()
    return (0 until factory.count).map {
        val row = factory.getViewAt(it)!!
        // The launcher's adapter marks each row as a collection child, which keeps its fill-in.
        ReflectionHelpers.callInstanceMethod<Unit>(row, "addFlags", ClassParameter.from(Int::class.javaPrimitiveType, 2))
        row.apply(app, FrameLayout(app))
    }
}

/** The texts a view shows, in layout order. */
fun View.texts(): List<String> = when {
    visibility != View.VISIBLE -> emptyList()
    this is TextView -> listOf(text.toString()).filter { it.isNotBlank() }
    this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    else -> emptyList()
}

fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()
fun View.textColor(id: Int): Int = findViewById<TextView>(id).currentTextColor
fun View.shown(id: Int): Boolean = findViewById<View>(id).visibility == View.VISIBLE

/** Taps a view and runs what its PendingIntent sends; returns the activity it started, if any. */
fun tap(view: View, id: Int): Intent? {
    view.findViewById<View>(id).performClick()
    idle()
    return shadowOf(app).nextStartedActivity
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until [done] holds, while background work (the syncs) goes on. */
fun idleUntil(timeoutMs: Long = 20_000, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        idle()
        if (done()) return true
        Thread.sleep(50)
    }
    return false
}

fun latestToast(): String? = ShadowToast.getTextOfLatestToast()

fun parisMinutes(): Int {
    val cal = Calendar.getInstance(TimeZone.getTimeZone("Europe/Paris"))
    return cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
}

/** Minutes as "HH:mm", not wrapped at midnight, so that a time later than now is always later. */
fun hhmm(minutes: Int): String = String.format(Locale.ROOT, "%02d:%02d", minutes / 60, minutes % 60)

/** Runs [block] with the minute of the day in Paris, again if the minute turned meanwhile. */
fun <T> atSameMinute(block: (Int) -> T): T {
    while (true) {
        val minute = parisMinutes()
        val result = block(minute)
        if (parisMinutes() == minute) return result
    }
}

fun obj(vararg pairs: Pair<String, Any>) = JSONObject(mapOf(*pairs))

fun event(title: String, start: String, end: String, color: String = "indigo", location: String = "", calName: String = "", className: String = "") =
    obj("title" to title, "start" to start, "end" to end, "color" to color, "location" to location, "calName" to calName, "className" to className)

fun day(
    date: String, dayName: String, vararg events: JSONObject, isToday: Boolean = false, isTomorrow: Boolean = false,
    isWeekend: Boolean = false, hasDaughter: Boolean = false, custodyTitle: String = ""
) = obj(
    "date" to date, "dayName" to dayName.take(3), "dayNameFull" to dayName, "dayNum" to date.takeLast(2).trimStart('0'),
    "monthName" to "Décembre", "isToday" to isToday, "isTomorrow" to isTomorrow, "isWeekend" to isWeekend,
    "hasDaughter" to hasDaughter, "custodyTitle" to custodyTitle, "events" to JSONArray(events.toList())
)
