/*
 * Drives a home-screen widget that counts down to the day's next appointment, or shows an
 * in-progress, finished or free-day state instead. Every update path ends in updateAppWidget: the
 * system update, onUpdate, or a tap on the refresh icon. updateAppWidget themes the layout, wires
 * the click intents, paints the last cached JSON at once, then fetches fresh JSON on an IO
 * coroutine. The fresh reply is stored in shared preferences before applyJsonToViews turns its
 * todayGlance object into texts and colors, and the same RemoteViews is pushed again on the main
 * thread. Failures are caught and printed at each level rather than propagated.
 */
package fr.drarenix.superagenda

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.widget.RemoteViews
import android.widget.Toast
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class ChronoCountdownWidgetProvider : AppWidgetProvider() {

    companion object {
        private const val PREFS_NAME = "super_agenda_widget_prefs"
        /**
         * Broadcast action set only on the refresh icon's PendingIntent; onReceive handles it like
         * a system update but also shows a toast.
         */
        const val ACTION_REFRESH_CHRONO_CD = "fr.drarenix.superagenda.ACTION_REFRESH_CHRONO_CD"
        /**
         * Holds the raw body of the last reply that parsed as JSON; it is read back on the next
         * update before any network call.
         */
        private const val KEY_CACHE_CHRONO_CD = "cached_json_chrono_cd"

        /**
         * Shared by every instance and coroutine of this provider; the 6-second connect and read
         * limits bound how long one fetch can hold an IO thread.
         */
        private val httpClient = OkHttpClient.Builder()
            .connectTimeout(6, TimeUnit.SECONDS)
            .readTimeout(6, TimeUnit.SECONDS)
            .build()
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            // Each widget id gets its own try, so one failing instance does not stop the rest of
            // the loop.
            try { updateAppWidget(context, appWidgetManager, appWidgetId) } catch (e: Throwable) { e.printStackTrace() }
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        try {
            // The base class keeps its normal dispatch, which for the system update action
            // includes calling onUpdate with the ids carried in the intent.
            super.onReceive(context, intent)
            if (intent.action == ACTION_REFRESH_CHRONO_CD || intent.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE) {
                val appWidgetManager = AppWidgetManager.getInstance(context)
                val componentName = ComponentName(context, ChronoCountdownWidgetProvider::class.java)
                // Ids come from the manager, not the intent, because the refresh broadcast carries
                // none; one tap therefore refreshes every placed instance.
                val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)
                if (intent.action == ACTION_REFRESH_CHRONO_CD) {
                    Toast.makeText(context, "Actualisation Compte à Rebours…", Toast.LENGTH_SHORT).show()
                }
                for (appWidgetId in appWidgetIds) {
                    try { updateAppWidget(context, appWidgetManager, appWidgetId) } catch (e: Throwable) { e.printStackTrace() }
                }
            }
        } catch (e: Throwable) { e.printStackTrace() }
    }

    private fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        try {
            // A new RemoteViews is built on each call, so every theme, intent and text must be set
            // again; nothing carries over from the previous push.
            val views = RemoteViews(context.packageName, R.layout.widget_chrono_countdown)
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

            // Apply custom Dark/Light Themes
            val isDarkMode = SuperAgendaThemeHelper.isDarkMode(context)
            // Only the backgrounds and the title, subtitle and button colors depend on the theme;
            // the number color is left to applyJsonToViews.
            if (isDarkMode) {
                views.setInt(R.id.chrono_cd_root, "setBackgroundResource", R.drawable.widget_chrono_cd_bg_dark)
                views.setTextColor(R.id.chrono_cd_title, Color.parseColor("#F8FAFC"))
                views.setTextColor(R.id.chrono_cd_sub, Color.parseColor("#94A3B8"))
                views.setInt(R.id.chrono_cd_btn, "setBackgroundResource", R.drawable.widget_chrono_btn_ready_dark)
                views.setTextColor(R.id.chrono_cd_btn, Color.parseColor("#E2E8F0"))
            } else {
                views.setInt(R.id.chrono_cd_root, "setBackgroundResource", R.drawable.widget_chrono_cd_bg)
                views.setTextColor(R.id.chrono_cd_title, Color.parseColor("#0F172A"))
                views.setTextColor(R.id.chrono_cd_sub, Color.parseColor("#64748B"))
                views.setInt(R.id.chrono_cd_btn, "setBackgroundResource", R.drawable.widget_chrono_btn_ready)
                views.setTextColor(R.id.chrono_cd_btn, Color.parseColor("#1E293B"))
            }

            // Intent to open app today planning
            val openAppIntent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                data = Uri.parse("https://app.example/?view=private&action=today")
            }
            // The request code offset gives each widget its own PendingIntent; an explicit
            // mutability flag is required when targeting Android 12 or later.
            val openAppPendingIntent = PendingIntent.getActivity(
                context, appWidgetId + 50, openAppIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.chrono_cd_root, openAppPendingIntent)
            views.setOnClickPendingIntent(R.id.chrono_cd_btn, openAppPendingIntent)

            // Manual tap-to-refresh
            val refreshIntent = Intent(context, ChronoCountdownWidgetProvider::class.java).apply {
                action = ACTION_REFRESH_CHRONO_CD
            }
            // The broadcast uses a different offset from the activity intent; because the refresh
            // intent holds no widget id, every instance's tap leads to the same all-widgets
            // refresh.
            val refreshPendingIntent = PendingIntent.getBroadcast(
                context, appWidgetId + 60, refreshIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.chrono_cd_icon, refreshPendingIntent)

            // Load cache
            val cachedJson = prefs.getString(KEY_CACHE_CHRONO_CD, null) ?: prefs.getString("cached_json_glance", null)
            if (cachedJson != null) {
                applyJsonToViews(views, cachedJson)
            }
            // Pushed before the network call so themed cached content appears at once, even if the
            // fetch later fails or times out.
            appWidgetManager.updateAppWidget(appWidgetId, views)

            // Fetch in background
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val request = Request.Builder()
                        .url("https://app.example/widget_api.php?stream=1&days=7")
                        .header("Cache-Control", "no-cache")
                        .header("User-Agent", "Mozilla/5.0 (Linux; Android 14; SuperAgendaChronoCD)")
                        .build()

                    val response = httpClient.newCall(request).execute()
                    // A failed response is closed explicitly, while string() on a successful body
                    // reads it fully and closes it.
                    if (response.isSuccessful) {
                        val jsonStr = response.body?.string()
                        if (jsonStr != null) {
                            // The payload is cached before it is rendered, so the next update
                            // starts from the newest data even if this UI push fails. A body that
                            // is not JSON throws here instead, and the last good reply stays cached.
                            JSONObject(jsonStr)
                            prefs.edit().putString(KEY_CACHE_CHRONO_CD, jsonStr).apply()
                            // The second push runs on the main thread; applyJsonToViews adds its
                            // texts on top of the theme and intents already in views.
                            withContext(Dispatchers.Main) {
                                applyJsonToViews(views, jsonStr)
                                appWidgetManager.updateAppWidget(appWidgetId, views)
                            }
                        }
                    } else response.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } catch (e: Throwable) { e.printStackTrace() }
    }

    /**
     * Parses the JSON on each call and reads only todayGlance; without that key it returns and
     * leaves views as they are. A parse error stops at the point reached, so some fields may
     * already be set.
     */
    fun applyJsonToViews(views: RemoteViews, jsonStr: String) {
        try {
            val jsonObj = JSONObject(jsonStr)
            val todayGlance = jsonObj.optJSONObject("todayGlance") ?: return
            val statusType = todayGlance.optString("status_type", "")
            val title = todayGlance.optString("title", "Super Agenda")

            val tz = TimeZone.getTimeZone("Europe/Paris")
            val calNow = Calendar.getInstance(tz)
            // Minutes since midnight in the Europe/Paris zone, whatever the device zone; 13:05
            // there gives 785.
            val currentMinutes = calNow.get(Calendar.HOUR_OF_DAY) * 60 + calNow.get(Calendar.MINUTE)

            when (statusType) {
                "upcoming" -> {
                    val timeStr = todayGlance.optString("time_str", "")
                    // Takes the start of a range like 14:30–15:30, trying the en dash before the
                    // hyphen; a string with neither yields an empty start and no countdown.
                    val startTimeStr = if (timeStr.contains("–")) timeStr.split("–")[0].trim() else if (timeStr.contains("-")) timeStr.split("-")[0].trim() else ""
                    // Stays 0 when the start cannot be parsed or is not later than now; there is
                    // no wrap past midnight.
                    var minutesLeft = 0
                    if (startTimeStr.contains(":")) {
                        val parts = startTimeStr.split(":")
                        val startH = parts[0].toIntOrNull()
                        // Index 1 exists because the string contains a colon; an empty minute
                        // part, as in 14:, gives null and skips the countdown.
                        val startM = parts[1].toIntOrNull()
                        if (startH != null && startM != null) {
                            val startMinutes = startH * 60 + startM
                            // With a start of 14:30 (870) and now 13:05 (785), minutesLeft becomes
                            // 85.
                            if (startMinutes > currentMinutes) {
                                minutesLeft = startMinutes - currentMinutes
                            }
                        }
                    }

                    views.setTextViewText(R.id.chrono_cd_badge, "Prochain")
                    // The range is inclusive, so exactly one hour reads 60m; 20 minutes left gives
                    // 20m and Dans 20 min • 14:30.
                    if (minutesLeft in 1..60) {
                        views.setTextViewText(R.id.chrono_cd_num, "${minutesLeft}m")
                        views.setTextViewText(R.id.chrono_cd_sub, "Dans $minutesLeft min • $startTimeStr")
                    } else if (minutesLeft > 60) {
                        // 85 minutes gives 1h25; 120 gives 2h, with the zero minutes dropped.
                        val h = minutesLeft / 60
                        val m = minutesLeft % 60
                        views.setTextViewText(R.id.chrono_cd_num, if (m > 0) "${h}h${m}" else "${h}h")
                        views.setTextViewText(R.id.chrono_cd_sub, "Rendez-vous à $startTimeStr")
                    } else {
                        // Reached when minutesLeft is 0: shows the raw start time, or Bientôt if
                        // none was found, with the subtitle taken from status_badge.
                        views.setTextViewText(R.id.chrono_cd_num, if (startTimeStr.isNotEmpty()) startTimeStr else "Bientôt")
                        views.setTextViewText(R.id.chrono_cd_sub, todayGlance.optString("status_badge", "À venir"))
                    }
                    // Every branch sets the number color because the cached and fresh replies may
                    // render different states into the same views within one update.
                    views.setTextColor(R.id.chrono_cd_num, Color.parseColor("#4F46E5"))
                    views.setTextViewText(R.id.chrono_cd_title, title)
                    views.setTextViewText(R.id.chrono_cd_btn, "✓  Prêt pour le RDV")
                }
                "in_progress" -> {
                    // No time is parsed here; only title and status_badge come from the payload.
                    views.setTextViewText(R.id.chrono_cd_badge, "En cours")
                    views.setTextViewText(R.id.chrono_cd_num, "Actif")
                    views.setTextColor(R.id.chrono_cd_num, Color.parseColor("#4F46E5"))
                    views.setTextViewText(R.id.chrono_cd_title, title)
                    views.setTextViewText(R.id.chrono_cd_sub, todayGlance.optString("status_badge", "En cours"))
                    views.setTextViewText(R.id.chrono_cd_btn, "✓  Rejoindre le RDV")
                }
                "finished" -> {
                    // Uses only title from the payload; every other text is fixed.
                    views.setTextViewText(R.id.chrono_cd_badge, "Terminé")
                    views.setTextViewText(R.id.chrono_cd_num, "Fini")
                    views.setTextColor(R.id.chrono_cd_num, Color.parseColor("#10B981"))
                    views.setTextViewText(R.id.chrono_cd_title, title)
                    views.setTextViewText(R.id.chrono_cd_sub, "Bonne fin de journée")
                    views.setTextViewText(R.id.chrono_cd_btn, "Ouvrir l'agenda")
                }
                else -> {
                    // Any status_type other than the three above lands here, including an empty or
                    // missing one; has_daughter picks between a display titled from daughter_title
                    // and a fixed free-day display that ignores title.
                    val hasDaughter = todayGlance.optBoolean("has_daughter", false)
                    if (hasDaughter) {
                        views.setTextViewText(R.id.chrono_cd_badge, "Zoé")
                        views.setTextViewText(R.id.chrono_cd_num, "🌸")
                        views.setTextColor(R.id.chrono_cd_num, Color.parseColor("#4F46E5"))
                        views.setTextViewText(R.id.chrono_cd_title, todayGlance.optString("daughter_title", "Garde partagée Zoé"))
                        views.setTextViewText(R.id.chrono_cd_sub, "Journée privilégiée")
                        views.setTextViewText(R.id.chrono_cd_btn, "Voir le planning")
                    } else {
                        views.setTextViewText(R.id.chrono_cd_badge, "Libre")
                        views.setTextViewText(R.id.chrono_cd_num, "0 RDV")
                        views.setTextColor(R.id.chrono_cd_num, Color.parseColor("#64748B"))
                        views.setTextViewText(R.id.chrono_cd_title, "Aucun rendez-vous restant")
                        views.setTextViewText(R.id.chrono_cd_sub, "Profitez de votre journée")
                        views.setTextViewText(R.id.chrono_cd_btn, "+ Nouveau RDV")
                    }
                }
            }
        } catch (e: Exception) {
            // The exception is only printed, so the widget keeps whatever was set before the
            // failure.
            e.printStackTrace()
        }
    }
}
