/*
 * Keeps a one-row home-screen widget up to date with the date, the next system alarm, the weather
 * and one agenda status line. Each update builds a fresh RemoteViews and sets up the click
 * targets. It writes the local date and the alarm pill, paints from the JSON reply cached in
 * shared preferences (or the base colours if there is none) and pushes that to the launcher. It
 * then fetches a new reply on the IO dispatcher and repaints the same views when the body changed
 * or the refresh was forced. Both onUpdate and onReceive go through updateAppWidget, and
 * applyJsonToViews always runs applyBaseTheme before writing JSON values.
 */
package fr.drarenix.superagenda

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.provider.AlarmClock
import android.view.View
import android.widget.RemoteViews
import android.widget.Toast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Widget Glance de Super Agenda — Format 4x1 (Barre panoramique).
 * Synchronisé avec widget_api.php (chargement de "todayGlance").
 */
class SuperAgendaGlanceWidgetProvider : AppWidgetProvider() {

    /**
     * Constants and the HTTP client live on the companion, so every provider instance the system
     * creates shares the same cache keys and connection pool.
     */
    companion object {
        private const val PREFS_NAME = "super_agenda_widget_prefs"
        /**
         * Holds the last reply body that parsed as JSON. It is read on each update for an instant
         * paint and compared with the new body to skip repaints when nothing changed.
         */
        private const val KEY_CACHE_GLANCE = "cached_json_glance"
        /**
         * The refresh button's PendingIntent sends this action. onReceive recognises it to show a
         * toast and to force the network repaint.
         */
        const val ACTION_REFRESH_GLANCE_WIDGET = "fr.drarenix.superagenda.ACTION_REFRESH_GLANCE_WIDGET"

        // Action Intent pour déclencher un rafraîchissement lors d'un changement de l'alarme système
        const val ACTION_NEXT_ALARM_CLOCK_CHANGED = "android.app.action.NEXT_ALARM_CLOCK_CHANGED"

        // Client HTTP partagé avec des timeouts courts
        private val httpClient = OkHttpClient.Builder()
            .connectTimeout(6, TimeUnit.SECONDS)
            .readTimeout(6, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Each widget id is updated on its own, so a throw for one instance is caught and the others
     * still update. isForced stays false here, so the network repaint happens only when the body
     * differs from the cache.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            try {
                updateAppWidget(context, appWidgetManager, appWidgetId)
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Handles the custom refresh action plus system broadcasts that change what is computed on the
     * device (date, clock, timezone, next alarm), and refreshes every placed instance.
     */
    override fun onReceive(context: Context, intent: Intent) {
        try {
            // super.onReceive runs first so the base class still dispatches its standard widget
            // callbacks.
            super.onReceive(context, intent)
            // A broadcast with no action is ignored.
            val action = intent.action ?: return
            if (action == AppWidgetManager.ACTION_APPWIDGET_UPDATE ||
                action == ACTION_REFRESH_GLANCE_WIDGET ||
                action == Intent.ACTION_DATE_CHANGED ||
                action == Intent.ACTION_TIME_CHANGED ||
                action == Intent.ACTION_TIMEZONE_CHANGED ||
                action == ACTION_NEXT_ALARM_CLOCK_CHANGED
            ) {
                val appWidgetManager = AppWidgetManager.getInstance(context)
                val componentName = ComponentName(context, SuperAgendaGlanceWidgetProvider::class.java)
                // Gets the ids of every placed instance of this provider. With none placed the
                // loop below does nothing, but the refresh toast still shows.
                val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)
                
                // Toast de feedback immédiat pour montrer que le clic sur le bouton fonctionne
                if (action == ACTION_REFRESH_GLANCE_WIDGET) {
                    Toast.makeText(context, "Actualisation de l'aperçu…", Toast.LENGTH_SHORT).show()
                }

                for (appWidgetId in appWidgetIds) {
                    try {
                        // Only a tap on the refresh button passes true, so a manual refresh
                        // repaints even when the server body equals the cached one.
                        updateAppWidget(context, appWidgetManager, appWidgetId, action == ACTION_REFRESH_GLANCE_WIDGET)
                    } catch (e: Throwable) {
                        e.printStackTrace()
                    }
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Builds the whole widget for one id in two steps: a synchronous paint from local data and the
     * cache, then a background fetch that may repaint once. Each call starts from a new
     * RemoteViews, so every click target, text and colour has to be set again on every path.
     */
    private fun updateAppWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        isForced: Boolean = false
    ) {
        try {
            // A new RemoteViews carries none of the earlier settings, which is why the click
            // intents below are set again each time.
            val views = RemoteViews(context.packageName, R.layout.layout_widget_glance_4x1)
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            
            // Initialisation du bouton d'actualisation discret intégré
            val refreshIntent = Intent(context, SuperAgendaGlanceWidgetProvider::class.java).apply {
                action = ACTION_REFRESH_GLANCE_WIDGET
            }
            // Request codes are offset from the widget id so each instance and each target gets
            // its own PendingIntent. For example, widget 12 uses 512 for refresh, 612 for the
            // schedule, 712 for weather and 812 for alarms.
            val refreshPending = PendingIntent.getBroadcast(
                context, appWidgetId + 500, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // The refresh intent is explicit to this class, so the tap comes back to onReceive
            // with the custom action.
            views.setOnClickPendingIntent(R.id.glance_btn_refresh, refreshPending)

            // Configuration du clic sécurisée pour l'application Google Horloge (Alarmes)
            try {
                val pm = context.packageManager
                // Identifiant de l'application Horloge Google
                val packageName = "com.google.android.deskclock"
                // Asks the package manager for a launch intent for the clock package named above.
                // This returns null when that package is not installed.
                var alarmIntent = pm.getLaunchIntentForPackage(packageName)
                
                // Action standard de listing des alarmes système
                val functionalAlarmIntent = Intent(AlarmClock.ACTION_SHOW_ALARMS).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                }
                
                // Chooses in order: the clock package's launch intent, then the show-alarms intent
                // if some activity resolves it, then a set-alarm intent that is used without
                // checking it.
                if (alarmIntent != null) {
                    alarmIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                } else if (functionalAlarmIntent.resolveActivity(pm) != null) {
                    alarmIntent = functionalAlarmIntent
                } else {
                    // Fallback de saisie d'alarme
                    alarmIntent = Intent(AlarmClock.ACTION_SET_ALARM).apply {
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    }
                }
                
                // Every branch above leaves alarmIntent non-null, so the assertion holds by this
                // point.
                val alarmPending = PendingIntent.getActivity(
                    context, appWidgetId + 800, alarmIntent!!,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                // The left container, the clock and the alarm pill all share one PendingIntent, so
                // tapping any of them opens the same alarm screen.
                views.setOnClickPendingIntent(R.id.glance_left_container, alarmPending)
                views.setOnClickPendingIntent(R.id.glance_clock, alarmPending)
                views.setOnClickPendingIntent(R.id.glance_alarm, alarmPending)
            } catch (e: Throwable) {
                // If this block fails, those three views get no click target, but the rest of the
                // update still runs.
                e.printStackTrace()
            }
            
            // Clic sur le planning
            val openIntent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                data = Uri.parse("https://agenda.example/?view=private&action=today")
            }
            // The schedule container opens MainActivity with the data URI above and the new-task
            // and clear-top flags.
            val openPending = PendingIntent.getActivity(
                context, appWidgetId + 600, openIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.glance_schedule_container, openPending)
            
            // Clic vers l'application Météo Google (ou une recherche météo en repli)
            try {
                val pm = context.packageManager
                val weatherPackage = "com.google.android.apps.weather"
                // Same three-step choice as for alarms: the weather package's launch intent, then
                // a search URL restricted to the search app package if it resolves, then the same
                // URL with no package restriction.
                var launchIntent = pm.getLaunchIntentForPackage(weatherPackage)
                
                val urlIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/search?q=meteo+paris")).apply {
                    setPackage("com.google.android.googlequicksearchbox")
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                }
                
                val fallbackIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/search?q=meteo+paris")).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                }
                
                if (launchIntent != null) {
                    launchIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                } else if (urlIntent.resolveActivity(pm) != null) {
                    launchIntent = urlIntent
                } else {
                    // The last fallback is not checked with resolveActivity. If nothing handles
                    // it, the tap simply opens nothing.
                    launchIntent = fallbackIntent
                }
                
                val weatherPending = PendingIntent.getActivity(
                    context, appWidgetId + 700, launchIntent!!,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                views.setOnClickPendingIntent(R.id.glance_weather, weatherPending)
            } catch (e: Throwable) {
                // A failure here leaves only the weather pill without a click target.
                e.printStackTrace()
            }
            
            // Inscription immédiate de la date locale (ex: Mar. 18 mai)
            val locale = Locale.FRANCE
            // Pattern conforme au style "Jeu. 21 mai" (date compressée)
            val localDate = SimpleDateFormat("EEE d MMM", locale).format(Date())
            // French day abbreviations come out in lower case, so only the first character is
            // title-cased. For example, "jeu. 21 mai" becomes "Jeu. 21 mai".
            val currentDate = localDate.replaceFirstChar { 
                if (it.isLowerCase()) it.titlecase(locale) else it.toString() 
            }
            // The date is written before the cache is applied, so it shows even when the reply has
            // no todayGlance. applyJsonToViews may overwrite it with the server's form.
            views.setTextViewText(R.id.glance_date, currentDate)
            
            // Initialisation des réveils précis à partir du système
            updateNextAlarmView(context, views, SuperAgendaThemeHelper.isDarkMode(context))

            // Chargement immédiat depuis cache
            val cachedJson = prefs.getString(KEY_CACHE_GLANCE, null)
            // Both branches set the colours, because applyJsonToViews calls applyBaseTheme first.
            if (cachedJson != null) {
                applyJsonToViews(context, views, cachedJson, currentDate)
            } else {
                applyBaseTheme(context, views)
            }

            // The first push happens before any network work, so the widget shows cached or base
            // content at once.
            appWidgetManager.updateAppWidget(appWidgetId, views)

            // === RÉSEAU — UN SEUL appel réseau + UN SEUL updateAppWidget ===
            // The network call runs on the IO dispatcher. Any exception leaves the cached or base
            // display in place.
            CoroutineScope(Dispatchers.IO).launch {
                // Any exception thrown in this block, including a timeout or a JSON parse error,
                // is swallowed, and the display pushed above stays as it is.
                try {
                    // The query asks the endpoint for a seven-day stream. Only the weather and
                    // todayGlance keys of the reply are read.
                    val url = "https://agenda.example/widget_api.php?stream=1&days=7"
                    val request = Request.Builder()
                        .url(url)
                        .header("Cache-Control", "no-cache")
                        .header("User-Agent", "Mozilla/5.0 (Linux; Android 14; SuperAgendaApp)")
                        .build()
                    // execute blocks this IO thread until a reply arrives or one of the six-second
                    // timeouts fires.
                    val response = httpClient.newCall(request).execute()
                    if (response.isSuccessful) {
                        // A null body becomes "{}". That parses, so it replaces the cache, and the
                        // repaint then shows only the base theme with the date already set.
                        val jsonStr = response.body?.string() ?: "{}"
                        // Ne mettre à jour que si les données ont changé OU si forcé
                        if (jsonStr != cachedJson || isForced) {
                            // A body that is not JSON throws here, and the last good reply stays cached.
                            JSONObject(jsonStr)
                            // The cache is written before the repaint, so new data is kept for the
                            // next update even if the repaint fails.
                            prefs.edit().putString(KEY_CACHE_GLANCE, jsonStr).apply()
                            // The repaint and the push run on the main dispatcher.
                            withContext(Dispatchers.Main) {
                                try {
                                    // Reuses the views built above, which already carry the click
                                    // intents, the local date and the alarm pill, and lays the new
                                    // values over them.
                                    applyJsonToViews(context, views, jsonStr, currentDate)
                                    appWidgetManager.updateAppWidget(appWidgetId, views)
                                } catch (e: Throwable) {
                                    e.printStackTrace()
                                }
                            }
                        }
                    } else response.close()
                } catch (e: Exception) {
                    // Silencieux — le cache ou l'état de base reste affiché
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Extrait l'heure du prochain réveil natif du téléphone et l'affiche (style pilule élégante).
     * Si aucun réveil proche n'est programmé, affiche une pilule neutre « Pas de réveil ».
     */
    private fun updateNextAlarmView(context: Context, views: RemoteViews, isDark: Boolean) {
        // Reads the next system alarm and writes one of two pill states. A shown time is prefixed
        // by "Ce matin" or "Demain" or by nothing, depending on the day and hour; "Pas de réveil"
        // is shown when no alarm qualifies.
        try {
            val am = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
            // nextAlarmClock is null when no alarm is set, which leads to the neutral pill.
            val alarmClockInfo = am?.nextAlarmClock
            
            val now = Calendar.getInstance()
            val currentTime = now.timeInMillis
            // Tomorrow is now plus one calendar day, and it is compared by year and day of year,
            // so 31 December still matches 1 January as tomorrow.
            val tomorrow = Calendar.getInstance().apply {
                add(Calendar.DAY_OF_YEAR, 1)
            }

            // Style neutre par défaut (et fallback si aucun réveil dans les 36h)
            var alarmText = "⏰ Pas de réveil"
            var found = false

            if (alarmClockInfo != null) {
                val triggerTime = alarmClockInfo.triggerTime
                // A trigger time at or before now counts as no alarm.
                if (triggerTime > currentTime) {
                    val alarmCal = Calendar.getInstance().apply {
                        timeInMillis = triggerTime
                    }
                    val hour = alarmCal.get(Calendar.HOUR_OF_DAY)
                    val isToday = (alarmCal.get(Calendar.YEAR) == now.get(Calendar.YEAR) && 
                                   alarmCal.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR))
                    val isTomorrow = (alarmCal.get(Calendar.YEAR) == tomorrow.get(Calendar.YEAR) && 
                                      alarmCal.get(Calendar.DAY_OF_YEAR) == tomorrow.get(Calendar.DAY_OF_YEAR))

                    val timeStr = SimpleDateFormat("HH:mm", Locale.FRANCE).format(alarmCal.time)
                    // Integer division truncates, so 35 h 59 min gives 35.
                    val hoursDiff = (triggerTime - currentTime) / (1000 * 60 * 60)

                    // Cases are tried in order: today, then tomorrow, then later days limited by
                    // hoursDiff.
                    if (isToday) {
                        // Nuit ou début de matinée (avant 6h) & Réveil entre 4h et 15h
                        if (now.get(Calendar.HOUR_OF_DAY) < 6 && hour in 4..14) {
                            found = true
                            alarmText = "⏰ Ce matin $timeStr"
                        } else if (alarmCal.timeInMillis > currentTime) {
                            // Le réveil d'aujourd'hui n'a pas encore sonné
                            found = true
                            alarmText = "⏰ $timeStr"
                        } else {
                            // Le réveil d'aujourd'hui a déjà sonné
                            found = false
                        }
                    } else if (isTomorrow) {
                        // Réveil programmé pour demain
                        found = true
                        // An alarm on the next calendar day shows the prefix whatever its hour.
                        // For example, at 22:00 an alarm at 06:45 tomorrow shows "⏰ Demain 06:45".
                        alarmText = "⏰ Demain $timeStr"
                    } else {
                        // Réveil programmé après-demain ou au-delà
                        if (hoursDiff in 0..36) {
                            // Réveil affiché seulement s'il est dans les 36 prochaines heures
                            found = true
                            alarmText = "⏰ $timeStr"
                        } else {
                            found = false
                        }
                    }
                } else {
                    found = false
                }
            } else {
                found = false
            }

            // When found is false, the neutral text is used whatever alarmText holds.
            val finalAlarmText = if (found) {
                alarmText
            } else {
                "⏰ Pas de réveil"
            }

            // Appliquer les visuels à la pilule dédiée (Supporter les 2 états bien distincts)
            views.setTextViewText(R.id.glance_alarm, finalAlarmText)
            views.setViewVisibility(R.id.glance_alarm, View.VISIBLE)

            // The pill has two looks: the weather-pill background with a muted text colour when
            // there is no alarm, or the alarm-pill background and colour when one was found.
            if (!found) {
                views.setInt(R.id.glance_alarm, "setBackgroundResource", R.drawable.widget_glance_weather_pill)
                // Texte discret cohérent avec la météo
                views.setTextColor(R.id.glance_alarm, Color.parseColor("#E2E8F0"))
            } else {
                views.setInt(R.id.glance_alarm, "setBackgroundResource", R.drawable.widget_glance_alarm_pill)
                views.setTextColor(R.id.glance_alarm, Color.parseColor("#FCD34D"))
            }
        } catch (e: Throwable) {
            // Any exception hides the pill instead of leaving half-set text.
            views.setViewVisibility(R.id.glance_alarm, View.GONE)
        }
    }

    /**
     * Resets the root, clock, date, separator, weather, badge and card colours on the shared
     * views, so colours set by a previous status branch do not carry over. It also redraws the
     * alarm pill.
     */
    private fun applyBaseTheme(context: Context, views: RemoteViews) {
        val isDark = SuperAgendaThemeHelper.isDarkMode(context)
        // The alarm pill is redrawn here, so an update with no cache still gets a pill.
        updateNextAlarmView(context, views, isDark)
        
        // Fond transparent
        views.setInt(R.id.glance_root, "setBackgroundColor", Color.TRANSPARENT)
        
        // Heure : toujours blanc pur bien contrasté
        views.setTextColor(R.id.glance_clock, Color.parseColor("#FFFFFF"))
        // Date : blanc grisé
        views.setTextColor(R.id.glance_date, Color.parseColor("#F1F5F9"))
        // The separator colour is set through setInt with a background setter, because RemoteViews
        // has no direct colour setter for plain views.
        views.setInt(R.id.glance_separator, "setBackgroundColor", Color.parseColor("#4DFFFFFF"))
        
        // Météo : pilule dédiée
        views.setInt(R.id.glance_weather, "setBackgroundResource", R.drawable.widget_glance_weather_pill)
        views.setTextColor(R.id.glance_weather, Color.parseColor("#FFFFFF"))
        
        // Badge enfant : rose
        views.setInt(R.id.glance_lena_badge, "setBackgroundResource", R.drawable.widget_glance_lena_pill)
        // The child badge gets its colours here. Whether it is visible is decided later from the
        // JSON flag.
        views.setTextColor(R.id.glance_lena_badge, Color.parseColor("#FDA4AF"))
        
        // Cartes & Statuts
        views.setTextColor(R.id.glance_event_title, Color.parseColor("#FFFFFF"))
        views.setTextColor(R.id.glance_event_subtitle, Color.parseColor("#F1F5F9"))
        // This is the default status colour. Every status branch in applyJsonToViews sets its own
        // status colour afterwards.
        views.setTextColor(R.id.glance_status_text, Color.parseColor("#A5B4FC"))
    }

    /**
     * Applies a JSON reply on top of the base theme: the weather text, then the date, the child
     * badge and one of three status layouts from todayGlance. Keys that are missing leave the
     * earlier texts in place.
     */
    private fun applyJsonToViews(context: Context, views: RemoteViews, jsonStr: String, fallbackDate: String) {
        try {
            val isDark = SuperAgendaThemeHelper.isDarkMode(context)
            // The base theme goes first so that colours not set by the chosen branch keep their
            // defaults.
            applyBaseTheme(context, views)

            // A malformed string throws here, after the base theme was applied. The catch then
            // leaves base colours with the texts set before.
            val root = JSONObject(jsonStr)

            // 1. MÉTÉO
            if (root.has("weather")) {
                // Missing fields take defaults. For example, {"weather":{"icon":"🌧"}} shows "🌧
                // --°".
                val weather = root.getJSONObject("weather")
                val icon = weather.optString("icon", "☀️")
                val tempStr = weather.optString("tempStr", "--°")
                views.setTextViewText(R.id.glance_weather, "$icon $tempStr")
            }

            // 2. TODAY GLANCE
            if (root.has("todayGlance")) {
                val todayGlance = root.getJSONObject("todayGlance")
                
                // Formatage exact de la date ("Jeu. 21 mai")
                val dayName = todayGlance.optString("day_name", "")
                val dateFull = todayGlance.optString("date_full", "")
                if (dayName.isNotEmpty() && dateFull.isNotEmpty()) {
                    // Day names longer than four characters are cut to three letters plus a dot.
                    // For example, "jeudi" with "21 mai" gives "jeu. 21 mai", while a name of four
                    // characters or fewer is kept whole.
                    val shortDay = if (dayName.length > 4) "${dayName.substring(0, 3)}." else dayName
                    views.setTextViewText(R.id.glance_date, "$shortDay $dateFull")
                } else {
                    // If either field is empty, the date formatted on the device is written back.
                    views.setTextViewText(R.id.glance_date, fallbackDate)
                }

                // Badge enfant
                val hasDaughter = todayGlance.optBoolean("has_daughter", false)
                // The same flag also chooses the free-day texts in the else branch below.
                views.setViewVisibility(R.id.glance_lena_badge, if (hasDaughter) View.VISIBLE else View.GONE)

                // A missing status_type defaults to "free", and every value other than the two
                // named ones takes the free-day layout.
                val statusType = todayGlance.optString("status_type", "free")
                val title = todayGlance.optString("title", "Aucun rendez-vous")
                val timeStr = todayGlance.optString("time_str", "")
                val subtitle = todayGlance.optString("subtitle", "")
                val eventColor = todayGlance.optString("color", "indigo")

                when (statusType) {
                    "in_progress" -> {
                        // For example, timeStr "14:00" gives "● 14:00 • En cours", and an empty
                        // one gives "● En cours".
                        val statusLabel = if (timeStr.isNotEmpty()) "● $timeStr • En cours" else "● En cours"
                        views.setTextViewText(R.id.glance_status_text, statusLabel)
                        // This is the only place that uses isDark; it picks one of two reds for
                        // the in-progress status.
                        val statusColor = if (isDark) "#F87171" else "#DC2626"
                        views.setTextColor(R.id.glance_status_text, Color.parseColor(statusColor))
                        views.setInt(R.id.glance_accent_bar, "setBackgroundResource", R.drawable.widget_glance_bar_red)
                        views.setTextViewText(R.id.glance_event_title, title)
                        // The subtitle gets a bullet prefix, and an empty one is replaced by a
                        // fixed literal.
                        views.setTextViewText(R.id.glance_event_subtitle, if (subtitle.isNotEmpty()) "• $subtitle" else "• Paul Martin")
                    }
                    "upcoming" -> {
                        views.setTextViewText(R.id.glance_status_text, if (timeStr.isNotEmpty()) timeStr else "Prochain rendez-vous")
                        
                        // The colour key picks both the accent bar drawable and the matching
                        // status colour. Unknown keys, and the "indigo" default, fall back to the
                        // indigo pair.
                        val barRes = when(eventColor) {
                            "emerald" -> R.drawable.widget_glance_bar_emerald
                            "rose" -> R.drawable.widget_glance_bar_rose
                            "amber" -> R.drawable.widget_glance_bar_amber
                            else -> R.drawable.widget_glance_bar_indigo
                        }
                        val colorHex = when(eventColor) {
                            "emerald" -> "#6EE7B7"
                            "rose" -> "#FDA4AF"
                            "amber" -> "#FCD34D"
                            else -> "#A5B4FC"
                        }
                        views.setTextColor(R.id.glance_status_text, Color.parseColor(colorHex))
                        views.setInt(R.id.glance_accent_bar, "setBackgroundResource", barRes)
                        views.setTextViewText(R.id.glance_event_title, title)
                        views.setTextViewText(R.id.glance_event_subtitle, if (subtitle.isNotEmpty()) "• $subtitle" else "• Paul Martin")
                    }
                    else -> {
                        // On a free day, the title and subtitle from the JSON are ignored. Fixed
                        // texts are shown, and the child flag decides between them.
                        if (hasDaughter) {
                            views.setTextViewText(R.id.glance_status_text, "🌸 Journée avec Chloé")
                            views.setTextColor(R.id.glance_status_text, Color.parseColor("#FDA4AF"))
                            views.setInt(R.id.glance_accent_bar, "setBackgroundResource", R.drawable.widget_glance_bar_rose)
                            views.setTextViewText(R.id.glance_event_title, "Temps privilégié Chloé")
                            views.setTextViewText(R.id.glance_event_subtitle, "• Temps disponible")
                        } else {
                            views.setTextViewText(R.id.glance_status_text, "🌴 Temps disponible")
                            views.setTextColor(R.id.glance_status_text, Color.parseColor("#6EE7B7"))
                            views.setInt(R.id.glance_accent_bar, "setBackgroundResource", R.drawable.widget_glance_bar_emerald)
                            views.setTextViewText(R.id.glance_event_title, "Aucun rendez-vous")
                            views.setTextViewText(R.id.glance_event_subtitle, "• Journée libre")
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Silencieux
        }
    }
}
